/*
 * Works out picker filter section sizes from the responsive metrics: heading offsets, the range
 * section's geometry demand, its height and its scaled insets.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiEdges
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription

object PickerFilterSectionLayout {
    // Groups with their own filter layout get no heading; otherwise the group's setting wins over the metrics default.
    fun headingOffset(spec: PickerLayoutSpec, slot: PickerSlot, metrics: ResponsiveMetrics, offset: Float): Float =
        if ((spec.group(slot)?.filterLayout == null) && (spec.group(slot)?.heading ?: metrics.sectionHeadingsVisible)) {
            offset
        } else {
            0f
        }

    /**
     * Setting the preferred height equal to the max height keeps the heading spacer and the
     * control at exactly those heights. The minimum width of 1 keeps the control from collapsing.
     */
    fun rangeGeometry(
        width: Float,
        metrics: ResponsiveMetrics,
        headingHeight: Float = 0f,
        bodyHeight: Float = metrics.rowHeight,
    ): UiGeometryDemand =
        UiGeometryCompilation.demand(
            UiTreeDescription(
                0L,
                UiNodes.column(
                    "rangeSection",
                    listOf(
                        UiNodes.spacer("rangeHeading", UiNodeStyle(
                            preferredHeight = headingHeight,
                            maxHeight = headingHeight,
                        )),
                        UiNodes.padding(
                            "rangePadding",
                            UiNodes.external("rangeControl", "rangeControl", 0L, UiContentMode.PREPARED, style = UiNodeStyle(
                                minWidth = 1f,
                                preferredHeight = bodyHeight,
                                maxHeight = bodyHeight,
                            )),
                            rangeInsets(metrics),
                        ),
                    ),
                ),
            ),
        )

    /**
     * Compact metrics drop the padding, so only the row height remains.
     */
    fun rangeHeight(metrics: ResponsiveMetrics): Float =
        metrics.rowHeight + if (metrics.compact) 0f else metrics.padding

    /**
     * The horizontal padding goes in the first and third positions and the vertical padding in the
     * second and fourth. All four are multiplied by metrics.scale.
     */
    fun rangeInsets(metrics: ResponsiveMetrics): UiEdges =
        UiEdges(
            LayoutDefinitions.pickerRangeHorizontalPadding * metrics.scale,
            LayoutDefinitions.pickerRangeVerticalPadding * metrics.scale,
            LayoutDefinitions.pickerRangeHorizontalPadding * metrics.scale,
            LayoutDefinitions.pickerRangeVerticalPadding * metrics.scale,
        )
}
