/*
 * Function object that returns the MountedItemView's current inputAdmission() on every call, so
 * callers read the admission lazily.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiInputAdmission

private class MountedItemViewPaintTableNextInputAdmission(
    private val receiver: MountedItemView,
) : () -> UiInputAdmission {
    override fun invoke(): UiInputAdmission = receiver.inputAdmission()
}
