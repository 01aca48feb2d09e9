/*
 * Computes the range section's layout geometry for a given width from the metrics, the row height
 * and the heading offset for the RANGE slot.
 */
package calvavo.features.picker

import calvavo.ui.layout.LayoutNode
import calvavo.ui.layout.PickerFilterSectionLayout
import calvavo.ui.layout.PickerLayoutSpec
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.ResponsiveMetrics

internal class WingPickerLayoutPrepareRangeGeometry1(private val metrics: ResponsiveMetrics, private val row: Float, private val layout: PickerLayoutSpec, private val headingOffset: Float) : (Float) -> LayoutNode {
    override fun invoke(w: Float): LayoutNode {
  // The heading offset is resolved on every call from the captured spec, metrics and base offset.
  return PickerFilterSectionLayout.rangeGeometry(
    w,
    metrics,
    WingPickerLayout.prepareFilterHeadingOffset(layout, metrics, headingOffset, PickerSlot.RANGE),
    row
  )
 }
}
