/*
 * Turns raw screen dimensions into a picker measure context. Sizes are clamped to at least 1 and
 * responsive metrics are chosen for the screen. The root constraints subtract padding on both
 * sides and the safe bottom inset. The sidebar width is resolved from an optional style and
 * content, then capped at the root's maximum width.
 */
package calvavo.ui.layout

internal object PickerRootLayout {
    fun measure(
        screenWidth: Float,
        screenHeight: Float,
        railSize: LayoutStyleSpec? = null,
        railContent: LayoutNode? = null
    ): PickerMeasureContext {
        // Clamping keeps zero or negative screen sizes from reaching the metrics and constraints.
        val width = screenWidth.coerceAtLeast(1f)
        val height = screenHeight.coerceAtLeast(1f)
        val metrics = ResponsiveMetrics.forScreen(width, height)
        val constraints = LayoutConstraints(
            maxWidth = (width - metrics.padding * 2f).coerceAtLeast(1f),
            maxHeight = (height - metrics.safeBottom).coerceAtLeast(1f)
        )
        val rawSidebar = LayoutMetricResolver.width(
            size = railSize,
            metrics = metrics,
            fallbackMin = LayoutDefinitions.pickerSidebarMinWidth,
            fallbackPreferred = LayoutDefinitions.pickerSidebarPreferredWidth,
            fallbackMax = LayoutDefinitions.pickerSidebarMaxWidth,
            content = railContent,
            contentHorizontalReserve = SidebarLayout.stableContentReserve()
        )
        return PickerMeasureContext(
            screenWidth = width,
            screenHeight = height,
            constraints = constraints,
            metrics = metrics,
            sidebarWidth = rawSidebar.coerceAtMost(constraints.maxWidth)
        )
    }
}
