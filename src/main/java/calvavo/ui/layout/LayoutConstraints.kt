/*
 * Holds width and height bounds that normalized() validates.
 */
package calvavo.ui.layout

import kotlin.math.abs

data class LayoutConstraints(
    val minWidth: Float = 0f,
    val maxWidth: Float = Float.POSITIVE_INFINITY,
    val minHeight: Float = 0f,
    val maxHeight: Float = Float.POSITIVE_INFINITY,
) {
    /**
     * Returns this or throws IllegalArgumentException: the minimums must be finite and
     * non-negative, and the maximums may be infinite but not NaN or below the minimums.
     */
    fun normalized(): LayoutConstraints {
        require(abs(minWidth) <= Float.MAX_VALUE && abs(minHeight) <= Float.MAX_VALUE)
        require(minWidth >= 0f && minHeight >= 0f)
        require(!maxWidth.isNaN() && !maxHeight.isNaN() && maxWidth >= minWidth && maxHeight >= minHeight)
        return this
    }
}
