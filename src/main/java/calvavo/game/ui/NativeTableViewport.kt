/*
 * Immutable value holding a viewport's left, bottom, right and top edges.
 */
package calvavo.game.ui

data class NativeTableViewport(
    val left: Float,
    val bottom: Float,
    val right: Float,
    val top: Float,
)
