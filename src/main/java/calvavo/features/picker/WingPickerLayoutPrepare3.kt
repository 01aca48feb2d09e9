/*
 * Fills the wing-type filter row. It draws the heading for the WING_TYPE slot, places that slot's
 * measured cells at the row's origin, and renders one "all" button followed by one button per wing
 * role. Each role's flag comes from state, and clicks hand the button's choice (0 for all) to
 * FilterSelection.selectGroup. Buttons, the enabled-state lambda and the click handler therefore all
 * read and write the same shared flag objects.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.WingRole
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.search.FilterSelection
import calvavo.ui.controls.FilterGroupControl
import calvavo.ui.controls.FilterRow
import calvavo.ui.layout.MeasuredGridNode
import calvavo.ui.layout.PickerLayoutSpec
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.ResponsiveMetrics

internal class WingPickerLayoutPrepare3(
    private val roleKeys: LinkedHashMap<WingRole, String>,
    private val state: WingState,
    private val measuredGroups: LinkedHashMap<PickerSlot, MeasuredGridNode>,
    private val layout: PickerLayoutSpec,
    private val metrics: ResponsiveMetrics,
    private val heading: Float
) : (FilterRow, LayoutRect) -> Unit {
    override fun invoke(s: FilterRow, r: LayoutRect) {
        prepareHeading(layout, metrics, heading, PickerSlot.WING_TYPE, s, r, I18n.text("filters.wingType"))
        // Roles follow the insertion order of roleKeys, which is a LinkedHashMap, so button order
        // and flag order stay aligned from one render to the next.
        val roles = roleKeys.keys.toList()
        val flags = roles.map { state.roleFlag(it) }
        // getValue throws if WING_TYPE was never measured. Cells are offset by r.x and r.y so they
        // land inside this row's rectangle.
        val cells = measuredGroups.getValue(PickerSlot.WING_TYPE).placedCells(r.x, r.y)
        // Option 0 is the "all" button; role options follow at index + 1
        FilterGroupControl.render(s, cells, listOf(FilterRow.ButtonSpec(I18n.text("common.all"), FilterSelection.optionSelected(flags, 0), isSelected = { FilterSelection.optionSelected(flags, 0) })) +
            roles.mapIndexed { index, role -> FilterRow.ButtonSpec(I18n.text(roleKeys.getValue(role)), FilterSelection.optionSelected(flags, index + 1), isSelected = { FilterSelection.optionSelected(flags, index + 1) }) }, { flags.map { it.isEnabled } }, { index -> FilterSelection.selectGroup(flags, index)})
    }
}
