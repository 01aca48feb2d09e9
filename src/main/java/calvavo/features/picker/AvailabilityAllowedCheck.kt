/*
 * Decides whether the availability button at a fixed index is enabled. Each call is passed to
 * prepareAvailabilityAllowed with the captured session, enabled array and frame.
 */
package calvavo.features.picker

private class AvailabilityAllowedCheck(
    private val index: Int,
    private val session: PickerIntegration.Session,
    private val availabilityEnabled: BooleanArray,
    private val frame: NativePicker.Frame,
) : () -> Boolean {
    override fun invoke(): Boolean =
        prepareAvailabilityAllowed(session, availabilityEnabled, frame, index)
}
