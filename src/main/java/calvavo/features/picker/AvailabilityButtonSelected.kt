/*
 * Live selection test for one availability button: it is lit when its value is the chosen one, or
 * when ALL is chosen and this index is allowed.
 */
package calvavo.features.picker

import calvavo.search.Availability

class AvailabilityButtonSelected(
    val state: WeaponState,
    val value: Availability,
    val index: Int,
    val session: PickerIntegration.Session,
    val availabilityEnabled: BooleanArray,
    val frame: NativePicker.Frame
) : () -> Boolean {
    override fun invoke(): Boolean = state.availability == value ||
        state.availability == Availability.ALL && WeaponPickerLayout.availabilityAllowed(session, availabilityEnabled, frame, index)
}
