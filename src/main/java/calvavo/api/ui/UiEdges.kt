/*
 * Holds immutable per-side insets, checked on construction.
 */
package calvavo.api.ui

/** Finite non-negative edge insets. */
data class UiEdges @JvmOverloads constructor(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 0f,
    val bottom: Float = 0f,
) {
    init {
        // NaN and infinities fail isFinite, so any such side makes construction throw
        // IllegalArgumentException.
        require(listOf(left, top, right, bottom).all { it.isFinite() && it >= 0f })
    }

    companion object {
        @JvmStatic
        fun all(value: Float): UiEdges = UiEdges(value, value, value, value)
    }
}
