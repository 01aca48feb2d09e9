/*
 * Holds screen size, constraints, metrics and sidebar width for measuring a picker; viewport
 * passes the stored screen height with its arguments to the metrics.
 */
package calvavo.ui.layout

data class PickerMeasureContext(
    val screenWidth: Float,
    val screenHeight: Float,
    val constraints: LayoutConstraints,
    val metrics: ResponsiveMetrics,
    val sidebarWidth: Float,
) {
    fun viewport(
        outerInsets: Float,
        listTop: Float,
        sidebarTop: Float,
        maximum: Boolean,
    ): PickerViewportLayout = metrics.pickerViewport(
        screenHeight,
        outerInsets,
        listTop,
        sidebarTop,
        maximum,
    )
}
