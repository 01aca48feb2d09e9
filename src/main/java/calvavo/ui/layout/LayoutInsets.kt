/*
 * Holds spacing for each edge, with horizontal and vertical summing opposite sides.
 */
package calvavo.ui.layout

data class LayoutInsets(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 0f,
    val bottom: Float = 0f,
) {
    val horizontal: Float get() = left + right
    val vertical: Float get() = top + bottom
}
