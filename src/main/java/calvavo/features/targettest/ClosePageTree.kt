/*
 * Closes the browser's page tree if present and then clears it, so later calls do nothing.
 */
package calvavo.features.targettest

internal class ClosePageTree(
    private val browser: TargetTestWeaponBrowser,
) : () -> Unit {
    override fun invoke() {
        browser.pageTree?.close()
        browser.pageTree = null
    }
}
