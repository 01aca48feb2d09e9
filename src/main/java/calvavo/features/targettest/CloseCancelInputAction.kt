/*
 * Wraps cancelling input on the browser's close action as a no-argument callback.
 */
package calvavo.features.targettest

internal class CloseCancelInputAction(
    private val browser: TargetTestTargetBrowser,
) : () -> Unit {
    override fun invoke() {
                browser.closeAction.cancelInput()
    }
}
