/*
 * Fills the manning filter row. It draws the heading for MANNING, pairs the manned and unmanned
 * flags from state with localized crew labels, and renders one button per pair over the slot's
 * measured cells. The enabled-state and click callbacks are separate objects that capture the same
 * pairs, so reads and selection changes always act on the same flags as the buttons.
 */
package calvavo.features.picker

import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.search.FilterOptions
import calvavo.ui.controls.FilterGroupControl
import calvavo.ui.controls.FilterRow
import calvavo.ui.layout.MeasuredGridNode
import calvavo.ui.layout.PickerLayoutSpec
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.ResponsiveMetrics

internal class WingPickerLayoutPrepare5(
    private val state: WingState,
    private val measuredGroups: LinkedHashMap<PickerSlot, MeasuredGridNode>,
    private val layout: PickerLayoutSpec,
    private val metrics: ResponsiveMetrics,
    private val heading: Float
) : (FilterRow, LayoutRect) -> Unit {
    override fun invoke(s: FilterRow, r: LayoutRect) {
        prepareHeading(layout, metrics, heading, PickerSlot.MANNING, s, r, I18n.text("filters.manned"))
        // Order matters: manned pairs with the first FilterOptions.crew entry and unmanned with
        // the second.
        val flags = listOf(state.manned, state.unmanned)
        // zip stops at the shorter list, so if crew had only one entry, only the manned button
        // would appear.
        val crewFlags = flags.zip(FilterOptions.crew.map { I18n.text(it.second) })
        val cells = measuredGroups.getValue(PickerSlot.MANNING).placedCells(r.x, r.y)
        FilterGroupControl.render(
            s,
            cells,
            crewFlags.map { (flag, label) ->
                FilterRow.ButtonSpec(label, flag.isEnabled, isSelected = WingPickerLayoutPrepare5Specs11(flag))
            },
            WingPickerLayoutPrepare51(crewFlags),
            WingPickerLayoutPrepare52(crewFlags)
        )
    }
}
