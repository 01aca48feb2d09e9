/*
 * Immutable layout style for a UI node, covering size bounds, grow weight, gap, padding, margin
 * and alignment, checked on construction; every builder method returns a changed copy.
 */
package calvavo.api.ui

data class UiNodeStyle @JvmOverloads constructor(
    val minWidth: Float = 0f,
    val preferredWidth: Float = 0f,
    val maxWidth: Float = Float.POSITIVE_INFINITY,
    val minHeight: Float = 0f,
    val preferredHeight: Float = 0f,
    val maxHeight: Float = Float.POSITIVE_INFINITY,
    val grow: Float = 0f,
    val gap: Float = 0f,
    val padding: UiEdges = UiEdges(),
    val margin: UiEdges = UiEdges(),
    val alignment: UiAlignment = UiAlignment.STRETCH
) {
    init {
        val values = listOf(minWidth, preferredWidth, minHeight, preferredHeight, grow, gap)
        // Every value here must be finite and non-negative, so NaN, infinity or -1f throws
        // IllegalArgumentException.
        require(values.all { it.isFinite() && it >= 0f })
        // Maxima may be infinite but not NaN or below their minimum, so minWidth 10f with maxWidth
        // 5f fails.
        require(!maxWidth.isNaN() && !maxHeight.isNaN() &&
            maxWidth >= minWidth && maxHeight >= minHeight)
        require(preferredWidth <= maxWidth && preferredHeight <= maxHeight)
    }

    /**
     * copy reruns init, so width(0f, 50f, 40f) throws because preferred exceeds maximum.
     */
    fun width(minimum: Float, preferred: Float, maximum: Float): UiNodeStyle =
        copy(minWidth = minimum, preferredWidth = preferred, maxWidth = maximum)

    fun height(minimum: Float, preferred: Float, maximum: Float): UiNodeStyle =
        copy(minHeight = minimum, preferredHeight = preferred, maxHeight = maximum)

    fun grow(weight: Float): UiNodeStyle = copy(grow = weight)

    fun gap(value: Float): UiNodeStyle = copy(gap = value)

    fun padding(value: UiEdges): UiNodeStyle = copy(padding = value)

    fun margin(value: UiEdges): UiNodeStyle = copy(margin = value)

    fun align(value: UiAlignment): UiNodeStyle = copy(alignment = value)
}
