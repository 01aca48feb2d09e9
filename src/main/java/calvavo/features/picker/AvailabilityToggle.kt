/*
 * Click handler for one availability button: it looks up that button's value by index and pushes
 * the resulting choice into the native picker's filters.
 */
package calvavo.features.picker

import java.awt.Color
import calvavo.search.Availability

class AvailabilityToggle(
    val availability: List<Pair<Availability, Pair<String, Color>>>,
    val state: WeaponState,
    val session: PickerIntegration.Session,
    val frame: NativePicker.Frame
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        val value = availability[index].first
        // Clicking the value that is already chosen reverts to ALL, so choosing index 1 twice ends
        // at ALL.
        state.availability = if (state.availability == value) Availability.ALL else value
        NativePicker.setAvailability(WeaponPickerLayout.currentFilters(session, frame), state.availability)
    }
}
