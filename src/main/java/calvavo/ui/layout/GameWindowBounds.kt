/*
 * Holds a game window's width and height as floats.
 */
package calvavo.ui.layout

internal data class GameWindowBounds(val width: Float, val height: Float)
