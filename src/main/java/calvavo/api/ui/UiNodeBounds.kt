/*
 * A rectangle whose position and size must be finite and non-negative.
 */
package calvavo.api.ui

class UiNodeBounds(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float
) {
    init {
        require(listOf(x, y, width, height).all { it.isFinite() && it >= 0f })
    }
}
