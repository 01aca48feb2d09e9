/*
 * Fills the damage-type filter row. It draws the heading for DAMAGE_TYPE, offsets that slot's
 * measured cells to the row's origin, and passes the cells, the damage flags and their display
 * names to prepareRenderDamage, which builds the buttons.
 */
package calvavo.features.picker

import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.search.Flag
import calvavo.ui.controls.FilterRow
import calvavo.ui.layout.MeasuredGridNode
import calvavo.ui.layout.PickerLayoutSpec
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.ResponsiveMetrics

internal class WingPickerLayoutPrepare4(
    private val measuredGroups: LinkedHashMap<PickerSlot, MeasuredGridNode>,
    private val layout: PickerLayoutSpec,
    private val metrics: ResponsiveMetrics,
    private val heading: Float,
    private val damage: List<Flag>,
    private val damageNames: List<String>
) : (FilterRow, LayoutRect) -> Unit {
    override fun invoke(s: FilterRow, r: LayoutRect) {
        prepareHeading(layout, metrics, heading, PickerSlot.DAMAGE_TYPE, s, r, I18n.text("filters.damageType"))
        // getValue throws if DAMAGE_TYPE has no measured grid, so that slot must be measured
        // before this row is laid out.
        val cells = measuredGroups.getValue(PickerSlot.DAMAGE_TYPE).placedCells(r.x, r.y)
        prepareRenderDamage(damage, damageNames, metrics, s, cells)
    }
}
