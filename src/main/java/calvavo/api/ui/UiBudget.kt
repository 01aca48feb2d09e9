/*
 * A rectangle with a non-negative origin and positive, finite size.
 */
package calvavo.api.ui

class UiBudget(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
) {
    init {
        // NaN and infinities fail this check, because abs of either is not at most
        // Float.MAX_VALUE.
        require(
            listOf(x, y, width, height).all {
                kotlin.math.abs(it) <= Float.MAX_VALUE
            },
        )
        // A zero width or height throws IllegalArgumentException.
        require(x >= 0f && y >= 0f && width > 0f && height > 0f)
    }
}
