/*
 * Handles a click on an availability button by index: it toggles the shared wing state, then sends
 * the new value to NativePicker along with freshly prepared filters.
 */
package calvavo.features.picker

import java.awt.Color

import calvavo.search.Availability

private class AvailabilityToggle(
    private val availability: List<Pair<Availability, Pair<String, Color>>>,
    private val state: WingState,
    private val session: PickerIntegration.Session,
    private val frame: NativePicker.Frame,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        val mode = availability[index].first
        // Clicking the mode that is already active reverts to ALL. Clicking any other mode
        // switches straight to it.
        state.availability = if (state.availability == mode) Availability.ALL else mode
        NativePicker.setAvailability(
            prepareCurrentFilters(session, frame),
            state.availability,
        )
    }
}
