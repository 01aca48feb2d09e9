/*
 * Alignment choices for placing content, including stretching to fill.
 */
package calvavo.api.ui

enum class UiAlignment {
    START,
    CENTER,
    END,
    STRETCH,
}
