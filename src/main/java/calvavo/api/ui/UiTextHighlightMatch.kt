/*
 * Enum of two highlight match modes, NATIVE and LAST.
 */
package calvavo.api.ui

enum class UiTextHighlightMatch {
    NATIVE,
    LAST
}
