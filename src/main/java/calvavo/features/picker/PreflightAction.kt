/*
 * Invoking it runs preflight on the held picker frame.
 */
package calvavo.features.picker

private class PreflightAction(
    private val layout: NativePicker.Frame,
) : () -> Unit {

    override fun invoke() {
        layout.preflight()
    }
}
