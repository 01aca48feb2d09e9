/*
 * Enum of two row sizing modes, FLEX_MINIMUM and PREFERRED.
 */
package calvavo.api.ui

enum class UiRowSizing {
    FLEX_MINIMUM,
    PREFERRED
}
