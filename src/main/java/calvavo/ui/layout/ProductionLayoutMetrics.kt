/*
 * Names two fixed sets of metric keys: width-related metrics and other layout metrics.
 */
package calvavo.ui.layout

object ProductionLayoutMetrics {
    val widthMetricReferences: Set<String> = setOf(
        "layout.gutter",
        "production.table.minWidth",
        "production.table.nativeWidth"
    )

    val metricReferences: Set<String> = setOf(
        "layout.rowHeight",
        "layout.buttonGap",
        "layout.contentGap",
        "layout.sourceMinHeight"
    )
}
