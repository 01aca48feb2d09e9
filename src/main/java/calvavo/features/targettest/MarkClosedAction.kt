/*
 * Sets the browser's closed flag, which IsNotClosedCheck then reads as false.
 */
package calvavo.features.targettest

internal class MarkClosedAction(
    private val browser: TargetTestTargetBrowser,
) : () -> Unit {
    override fun invoke() {
                browser.closed = true
    }
}
