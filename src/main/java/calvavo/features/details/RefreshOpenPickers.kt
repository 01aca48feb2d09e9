/*
 * Deferred action that calls refreshOpenPickers on a receiver that must be a NativePicker, or the
 * cast throws.
 */
package calvavo.features.details

import calvavo.features.picker.NativePicker

/** Refreshes the open native pickers. */
internal class RefreshOpenPickers(private val receiver: Any) :
    () -> Unit {
    override fun invoke() {
        (receiver as NativePicker).refreshOpenPickers()
    }
}
