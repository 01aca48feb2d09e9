/*
 * Live enabled test for one availability button, delegating to
 * WeaponPickerLayout.availabilityAllowed with this button's index.
 */
package calvavo.features.picker

class AvailabilityButtonAllowed(
    val index: Int,
    val session: PickerIntegration.Session,
    val availabilityEnabled: BooleanArray,
    val frame: NativePicker.Frame
) : () -> Boolean {
    override fun invoke(): Boolean = WeaponPickerLayout.availabilityAllowed(session, availabilityEnabled, frame, index)
}
