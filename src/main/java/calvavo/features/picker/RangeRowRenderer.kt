/*
 * Draws the range row of the weapon picker's filter panel as a callable that takes a filter row
 * and its rectangle. It pulls placement from the measured composite node, hands the row body to
 * DamageRangeRow, and then, when ammo recovery is visible, adds one trailing button per label,
 * each wired to toggle, clear and click handlers that share the same WeaponState.
 */
package calvavo.features.picker

import calvavo.api.ui.UiVisibility
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.search.FilterOptions
import calvavo.ui.controls.DamageRangeRow
import calvavo.ui.controls.FilterRow
import calvavo.ui.layout.MeasuredCompositeNode
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.UiGeometryDemand

internal class RangeRowRenderer(
    private val combined: MeasuredCompositeNode,
    private val metrics: ResponsiveMetrics,
    private val state: WeaponState,
    private val headerDamage: Boolean,
    private val showRecovery: Boolean,
    private val recoveryColumns: Int,
    private val recoveryVisibility: UiVisibility,
    private val labels: List<String>
) : (FilterRow, LayoutRect) -> Unit {
    override fun invoke(s: FilterRow, r: LayoutRect) {
        // The node's content must be a UiGeometryDemand, or this cast throws ClassCastException.
        val geometry = combined.content() as UiGeometryDemand
        DamageRangeRow.render(
            s, r, geometry, metrics, state,
            I18n.text("filters.range"), !headerDamage,
            headerDamage && showRecovery && recoveryColumns > 0,
            RangeControlChanged(s)
        )
        if (recoveryVisibility == UiVisibility.VISIBLE) {
            // One trailing button per ammo recovery choice
            labels.forEachIndexed { index, text ->
                val cell = geometry.bounds("rangeTrailing${index}", r.x, r.y)
                // The tooltip is the localized choice name, a line break, then the shared help
                // text; labels must not be longer than the choice list, or the index lookup
                // throws.
                val description = "${
                    I18n.text(FilterOptions.ammoRecovery.choices[index].second)
                }\n${I18n.text("ammo.recoveryHelp")}"
                s.renderButton(
                    cell, FilterRow.ButtonSpec(
                        text,
                        AmmoRecoveryMatches(state, index)(),
                        tooltip = description,
                        selectedState = AmmoRecoveryMatches(state, index),
                        commandKey = { state.ammoRecovery }
                    ),
                    AmmoRecoveryToggle(index, state)
                )
            }
        }
    }
}
