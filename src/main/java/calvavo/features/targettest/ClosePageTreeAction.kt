/*
 * Closes the browser's page tree if present, then always drops the reference.
 */
package calvavo.features.targettest

internal class ClosePageTreeAction(
    private val browser: TargetTestTargetBrowser,
) : () -> Unit {
    override fun invoke() {
                browser.pageTree?.close()
                browser.pageTree = null
    }
}
