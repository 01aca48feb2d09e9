/*
 * When invoked, closes the retired text input, and does nothing when there is none.
 */
package calvavo.features.targettest

import calvavo.ui.controls.TextInputControl

private class CloseRetiredInput(private val retiredInput: TextInputControl?) : () -> Unit {
    override fun invoke() {
        retiredInput?.close()
    }
}
