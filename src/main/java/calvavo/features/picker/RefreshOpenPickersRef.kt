/*
 * Invoking it calls refreshOpenPickers on the held NativePicker receiver.
 */
package calvavo.features.picker

private class RefreshOpenPickersRef(
    private val receiver: NativePicker,
) : () -> Unit {

    override fun invoke() {
        receiver.refreshOpenPickers()
    }
}
