/*
 * Reports true while the browser has not been marked closed.
 */
package calvavo.features.targettest

internal class IsNotClosedCheck(
    private val browser: TargetTestTargetBrowser,
) : () -> Boolean {
    override fun invoke() = !browser.closed
}
