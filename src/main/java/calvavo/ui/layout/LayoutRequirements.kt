/*
 * Merges a node's style limits with its natural intrinsic size into final minimum and preferred
 * sizes, and throws when a minimum exceeds the style maximum.
 */
package calvavo.ui.layout

internal object LayoutRequirements {
    fun resolve(id: String, style: LayoutStyle, natural: MeasuredSize): MeasuredSize {
        val minimumWidth = maxOf(0f, natural.minWidth, style.minWidth)
        // The natural minimum height counts only when overflow is Visible. Otherwise only the
        // style minimum and zero apply.
        val minimumHeight = maxOf(
            0f,
            style.minHeight,
            if (style.overflow == LayoutOverflow.Visible) natural.minHeight else 0f,
        )
        require(minimumWidth <= style.maxWidth && minimumHeight <= style.maxHeight) {
            "$id: intrinsic_minimum_exceeds_maximum"
        }
        // A non-positive style size falls back to the natural value, which is then clamped, so 300
        // with minimum 50 and maximum 200 becomes 200.
        val preferredWidth = style.preferredWidth.takeIf { it > 0f } ?: natural.preferredWidth
        val preferredHeight = style.preferredHeight.takeIf { it > 0f } ?: natural.preferredHeight
        return MeasuredSize(
            minWidth = minimumWidth,
            preferredWidth = preferredWidth.coerceIn(minimumWidth, style.maxWidth),
            minHeight = minimumHeight,
            preferredHeight = preferredHeight.coerceIn(minimumHeight, style.maxHeight),
        )
    }
}
