/*
 * Computes the range filter section's geometry for a given width. On every call, the heading
 * offset for the RANGE slot is recomputed from the layout spec and metrics. That offset is then
 * passed, together with the fixed range height, to PickerFilterSectionLayout.rangeGeometry.
 */
package calvavo.features.picker

import calvavo.ui.layout.LayoutNode
import calvavo.ui.layout.PickerFilterSectionLayout
import calvavo.ui.layout.PickerLayoutSpec
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.ResponsiveMetrics

internal class RangeGeometryLayout(
    private val metrics: ResponsiveMetrics,
    private val rangeHeight: Float,
    private val layout: PickerLayoutSpec,
    private val headingOffset: Float,
) : (Float) -> LayoutNode {

    override fun invoke(width: Float): LayoutNode =
        PickerFilterSectionLayout.rangeGeometry(
            width,
            metrics,
            PickerFilterSectionLayout.headingOffset(
                layout,
                PickerSlot.RANGE,
                metrics,
                headingOffset,
            ),
            rangeHeight,
        )
}
