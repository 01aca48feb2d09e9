/*
 * Decides whether one availability button shows as selected, from the shared wing state.
 */
package calvavo.features.picker

import calvavo.search.Availability

private class ModeSelectedCheck(
    private val state: WingState,
    private val mode: Availability,
    private val index: Int,
    private val session: PickerIntegration.Session,
    private val availabilityEnabled: BooleanArray,
    private val frame: NativePicker.Frame,
) : () -> Boolean {
    /**
     * Because && binds tighter than ||, an exact mode match always counts as selected. Under ALL,
     * the answer comes from prepareAvailabilityAllowed for this index.
     */
    override fun invoke(): Boolean =
        state.availability == mode ||
            state.availability == Availability.ALL &&
            prepareAvailabilityAllowed(session, availabilityEnabled, frame, index)
}
