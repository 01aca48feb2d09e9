/*
 * Draws the availability filter row: a localized heading, then one button per availability mode,
 * placed on the measured AVAILABILITY grid cells. Each button gets an initial selected value plus
 * ModeSelectedCheck and AvailabilityAllowedCheck providers. These providers are built from the
 * same WingState, enabled array, session and frame. The group also receives AvailabilityProvider
 * for the current value and AvailabilityToggle for clicks, so reads and changes all go through
 * that one shared state.
 */
package calvavo.features.picker

import java.awt.Color
import java.util.LinkedHashMap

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

private class AvailabilityRowBuilder(
    private val measuredGroups: LinkedHashMap<PickerSlot, MeasuredGridNode>,
    private val availability: List<Pair<Availability, Pair<String, Color>>>,
    private val layout: PickerLayoutSpec,
    private val metrics: ResponsiveMetrics,
    private val heading: Float,
    private val state: WingState,
    private val availabilityEnabled: BooleanArray,
    private val session: PickerIntegration.Session,
    private val frame: NativePicker.Frame,
) : (FilterRow, LayoutRect) -> Unit {
    override fun invoke(s: FilterRow, r: LayoutRect) {
        prepareHeading(
            layout,
            metrics,
            heading,
            PickerSlot.AVAILABILITY,
            s,
            r,
            I18n.text("filters.availability"),
        )
        // getValue throws if the AVAILABILITY slot has no measured grid. The initial selected
        // value repeats the ModeSelectedCheck rule but reads availabilityEnabled directly instead
        // of calling prepareAvailabilityAllowed. For example, with state ALL and enabled array
        // [true, false], button 0 starts selected and button 1 unselected. Buttons drop their
        // colour when the style is VANILLA.
        FilterGroupControl.render(
            s,
            measuredGroups.getValue(PickerSlot.AVAILABILITY).placedCells(r.x, r.y),
            availability.mapIndexed { index, (mode, spec) ->
                FilterRow.ButtonSpec(
                    spec.first,
                    // Indices outside the enabled array count as enabled.
                    selected = state.availability == mode ||
                        state.availability == Availability.ALL &&
                        availabilityEnabled.getOrElse(index) { true },
                    color = spec.second,
                    monochrome = RefitSettings.colorStyle == UiColorStyle.VANILLA,
                    selectedProvider = ModeSelectedCheck(
                        state,
                        mode,
                        index,
                        session,
                        availabilityEnabled,
                        frame,
                    ),
                    enabledProvider = AvailabilityAllowedCheck(index, session, availabilityEnabled, frame),
                )
            },
            AvailabilityProvider(state),
            AvailabilityToggle(availability, state, session, frame),
        )
    }
}
