/*
 * Wraps a NativePicker as a callable that refreshes its open pickers.
 */
package calvavo.features.picker

private class RefreshOpenPickersFunction(
    private val receiver: NativePicker
) : () -> Unit {
    override fun invoke() {
        receiver.refreshOpenPickers()
    }
}
