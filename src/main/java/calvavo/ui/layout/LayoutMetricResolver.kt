/*
 * Turns optional metric specs into concrete widths. value() scales literal metrics by layoutScale
 * and maps three known reference names to LayoutDefinitions constants, scaling only the preferred
 * width. Any other name, or a missing metric, falls back. width() combines min, max, preferred and
 * optional content size into one clamped width.
 */
package calvavo.ui.layout

object LayoutMetricResolver {
    private fun value(metric: LayoutMetricValue?, metrics: ResponsiveMetrics, fallback: Float): Float = when (metric) {
        is LayoutMetricValue.Literal -> metric.value * metrics.layoutScale
        is LayoutMetricValue.Reference -> when (metric.name) {
            "picker.sidebar.preferredWidth" -> LayoutDefinitions.pickerSidebarPreferredWidth * metrics.layoutScale
            "picker.sidebar.maxWidth" -> LayoutDefinitions.pickerSidebarMaxWidth
            "picker.sidebar.minWidth" -> LayoutDefinitions.pickerSidebarMinWidth
            else -> fallback
        }
        null -> fallback
    }

    fun width(size: LayoutStyleSpec?, metrics: ResponsiveMetrics, fallbackMin: Float, fallbackPreferred: Float, fallbackMax: Float, content: LayoutNode? = null, contentHorizontalReserve: Float = 0f): Float {
        require(contentHorizontalReserve.isFinite() && contentHorizontalReserve >= 0f) { "layout_content_reserve_invalid" }
        val min = value(size?.minWidth, metrics, fallbackMin).coerceAtLeast(1f)
        val max = value(size?.maxWidth, metrics, fallbackMax).coerceAtLeast(min)
        // Content is measured against the maximum width minus the reserve, floored at zero.
        val contentWidth = content?.intrinsicSize((max - contentHorizontalReserve).coerceAtLeast(0f))?.preferredWidth
        val minimumContentWidth = contentWidth?.let {
            // Sum in double and round up so the float width never falls short of the exact sum
            val exact = it.toDouble() + contentHorizontalReserve
            val rounded = exact.toFloat()
            if (rounded < exact) Math.nextUp(rounded) else rounded
        } ?: 0f
        // Takes the larger of content-plus-reserve and the preferred metric, then clamps it into
        // [min, max]. Example: min 100, max 300, preferred 200 and content 250 with reserve 10
        // give 260.
        return maxOf(minimumContentWidth, value(size?.preferredWidth, metrics, fallbackPreferred * metrics.layoutScale)).coerceIn(min, max)
    }
}
