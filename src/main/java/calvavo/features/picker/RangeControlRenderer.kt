/*
 * Draws the range control row (its caller lays down the heading for the RANGE slot). It reads the
 * rangeControl bounds from the measured geometry. It builds a RangeControl inside the
 * row's panel whose participation, activity and change callbacks all forward to the same filter
 * row.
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

internal class RangeControlRenderer(
    private val rangeGeometry: MeasuredCompositeNode,
    private val state: WeaponState,
    private val metrics: ResponsiveMetrics,
    private val layout: PickerLayoutSpec,
    private val heading: Float
) : (FilterRow, LayoutRect) -> Unit {
    override fun invoke(s: FilterRow, r: LayoutRect) {
        // The composite's content must be a UiGeometryDemand; the bounds come back shifted by the
        // row origin.
        val control = (rangeGeometry.content() as UiGeometryDemand)
            .bounds("rangeControl", r.x, r.y)
        val ctl = RangeControl(
            s.panel, control.width, control.height, state,
            metrics = metrics,
            canInteract = RangeControlTreeQualified(s),
            contentActive = RangeControlTreeContentActive(s),
            horizontalInset = 0f,
            changed = RangeControlChanged(s)
        )
        // The row takes ownership of the control first, then its panel is sized and pinned by its
        // top-left corner to the measured bounds.
        s.ownContent(ctl)
        ctl.panel.position.setSize(control.width, control.height)
        ctl.panel.position.inTL(control.x, control.y)
    }
}
