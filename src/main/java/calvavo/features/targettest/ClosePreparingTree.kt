/*
 * Closes the browser's preparing tree if there is one, then clears it, so a repeated call does
 * nothing.
 */
package calvavo.features.targettest

internal class ClosePreparingTree(
    private val browser: TargetTestWeaponBrowser,
) : () -> Unit {
    override fun invoke() {
        browser.preparingTree?.close()
        browser.preparingTree = null
    }
}
