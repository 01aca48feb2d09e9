/*
 * Renders the availability filter row. It draws the section heading, places the measured
 * availability cells at the filter rect's origin, and builds one button spec per availability
 * entry. These specs go to FilterGroupControl together with a getter and a toggle that read and
 * change WeaponState. Each button also carries providers that recompute its selected and allowed
 * state later, so the initial selected flag only seeds the first render.
 */
package calvavo.features.picker

import java.awt.Color
import calvavo.configuration.RefitSettings
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.search.Availability
import calvavo.ui.controls.FilterGroupControl
import calvavo.ui.controls.FilterRow
import calvavo.ui.layout.MeasuredGridNode
import calvavo.ui.layout.PickerLayoutSpec
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.UiColorStyle

class AvailabilityRowBuilder(
    val measuredGroups: LinkedHashMap<PickerSlot, MeasuredGridNode>,
    val availability: List<Pair<Availability, Pair<String, Color>>>,
    val layout: PickerLayoutSpec,
    val metrics: ResponsiveMetrics,
    val heading: Float,
    val state: WeaponState,
    val availabilityEnabled: BooleanArray,
    val session: PickerIntegration.Session,
    val frame: NativePicker.Frame
) : (FilterRow, LayoutRect) -> Unit {
    override fun invoke(row: FilterRow, filter: LayoutRect) {
        WeaponPickerLayout.heading(layout, metrics, heading, PickerSlot.AVAILABILITY, row, filter, I18n.text("filters.availability"))
        // getValue throws if the measured groups have no AVAILABILITY entry, so measuring must
        // include that slot before this runs.
        val slot = measuredGroups.getValue(PickerSlot.AVAILABILITY).placedCells(filter.x, filter.y)
        val buttons = availability.mapIndexed { index, (value, labelAndColor) ->
            // Indices without an enabled flag count as enabled
            val selected = state.availability == value ||
                state.availability == Availability.ALL && availabilityEnabled.getOrElse(index) { true }
            FilterRow.ButtonSpec(
                labelAndColor.first,
                selected,
                labelColor = labelAndColor.second,
                labelCapEnabled = RefitSettings.colorStyle == UiColorStyle.VANILLA,
                selectedProvider = AvailabilityButtonSelected(state, value, index, session, availabilityEnabled, frame),
                allowedProvider = AvailabilityButtonAllowed(index, session, availabilityEnabled, frame)
            )
        }
        FilterGroupControl.render(
            row = row,
            cells = slot,
            buttons = buttons,
            selectedIndexProvider = AvailabilityGetter(state),
            onSelect = AvailabilityToggle(availability, state, session, frame)
        )
    }
}
