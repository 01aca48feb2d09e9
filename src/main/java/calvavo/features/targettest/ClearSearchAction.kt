/*
 * A no-argument callback that makes the browser run buildClear when invoked.
 */
package calvavo.features.targettest

internal class ClearSearchAction(private val browser: TargetTestWeaponBrowser) : () -> Unit {
    override fun invoke() {
        TargetTestWeaponBrowser.clear(browser)
    }
}
