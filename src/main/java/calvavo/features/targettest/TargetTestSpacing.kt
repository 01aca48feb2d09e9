/*
 * Derives the target-test screen's sizes from the shared layout definitions, mostly as multiples
 * of the section heading height, so the catalog, analysis columns, table and cards scale together.
 */
package calvavo.features.targettest

import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.ResponsiveMetrics

internal object TargetTestSpacing {
    val catalogItemMinimumWidth: Float
        get() = LayoutDefinitions.targetTestCatalogItemMinimumWidth

    val catalogItemHeight: Float
        get() = LayoutDefinitions.targetTestCatalogItemHeight

    /**
     * Gives a 3:2 two-column split once the width reaches 54 heading heights, otherwise one
     * full-width column; with a heading height of 20, the cutoff is 1080.
     */
    fun analysisWeights(width: Float): List<Float> =
        if (width >= LayoutDefinitions.sectionHeadingHeight * 54.0f) listOf(3.0f, 2.0f) else listOf(1.0f)

    fun tableWidth(available: Float): Float =
        minOf(available, LayoutDefinitions.sectionHeadingHeight * 36.0f)

    val contentGap: Float
        get() = minOf(LayoutDefinitions.contentGap, LayoutDefinitions.sectionHeadingHeight / 5.0f)

    val analysisGap: Float
        get() = LayoutDefinitions.targetTestReportColumnGap

    val cardBodyHeight: Float
        get() = LayoutDefinitions.sectionHeadingHeight * 2.0f

    /**
     * Clamps the row height between one heading height and heading height plus contentGap; with
     * heading 20 the result lies between 20 and 24.
     */
    fun controlHeight(metrics: ResponsiveMetrics): Float =
        maxOf(
            LayoutDefinitions.sectionHeadingHeight,
            minOf(metrics.rowHeight, LayoutDefinitions.sectionHeadingHeight + contentGap),
        )

    fun cardMinimumWidth(metrics: ResponsiveMetrics, withValues: Boolean): Float =
        controlHeight(metrics) * if (withValues) 12.0f else 10.0f
}
