/*
 * Draws the damage type row as a callable taking a filter row and its rectangle. It first lays
 * down the localized heading for the DAMAGE_TYPE slot. It then places that slot's measured grid
 * cells at the row origin and passes them, with the damage flags and their names, to the shared
 * damage renderer.
 */
package calvavo.features.picker

import kotlin.collections.LinkedHashMap
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.search.Flag
import calvavo.ui.controls.FilterRow
import calvavo.ui.layout.MeasuredGridNode
import calvavo.ui.layout.PickerLayoutSpec
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.ResponsiveMetrics

internal class DamageTypeRowRenderer(
    private val measuredGroups: LinkedHashMap<PickerSlot, MeasuredGridNode>,
    private val layout: PickerLayoutSpec,
    private val metrics: ResponsiveMetrics,
    private val heading: Float,
    private val damage: List<Flag>,
    private val names: List<String>
) : (FilterRow, LayoutRect) -> Unit {
    override fun invoke(s: FilterRow, r: LayoutRect) {
        prepareHeading(
            layout, metrics, heading, PickerSlot.DAMAGE_TYPE, s, r,
            I18n.text("filters.damageType")
        )
        // getValue throws NoSuchElementException if no grid was measured for DAMAGE_TYPE, so the
        // map must hold that slot before this runs.
        val grid = measuredGroups.getValue(PickerSlot.DAMAGE_TYPE)
            .placedCells(r.x, r.y)
        prepareRenderDamage(damage, names, metrics, s, grid)
    }
}
