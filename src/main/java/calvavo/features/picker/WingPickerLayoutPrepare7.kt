/*
 * Builds the engagement-range section of a wing filter row. It draws the section heading, reads
 * the range control's bounds from the measured geometry at the row's origin, and places a
 * RangeControl inside those bounds.
 */
package calvavo.features.picker

import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.RangeControl
import calvavo.ui.layout.MeasuredCompositeNode
import calvavo.ui.layout.PickerLayoutSpec
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.UiGeometryDemand

internal class WingPickerLayoutPrepare7(private val rangeGeometry: MeasuredCompositeNode, private val state: WingState, private val metrics: ResponsiveMetrics, private val layout: PickerLayoutSpec, private val heading: Float) : (FilterRow, LayoutRect) -> Unit {
    override fun invoke(s: FilterRow, r: LayoutRect) {
  WingPickerLayout.prepareHeading(layout, metrics, heading, PickerSlot.RANGE, s, r, I18n.text("filters.engagementRange"))
  // The cast assumes the measured content is a UiGeometryDemand. Any other content type throws
  // ClassCastException.
  val c = (rangeGeometry.content() as UiGeometryDemand).bounds("rangeControl", r.x, r.y)
  RangeControl(
   s.panel, c.width, c.height, state, false, metrics,
   s::controlQualified,
   s::controlContentActive,
   0f,
   { s.contentChanged() }).also {
   // The row takes ownership of the control before its panel is sized and moved to the computed
   // bounds.
   s.ownContent(it)
   it.panel.position.setSize(c.width, c.height)
   it.panel.position.inTL(c.x, c.y)
  }
 }
}
