/*
 * Selects where a dialog is fitted horizontally: toward the left edge, centered, or toward the
 * right edge.
 */
package calvavo.game.ui

internal enum class DialogHorizontalPlacement {
    LEFT,
    CENTER,
    RIGHT,
}
