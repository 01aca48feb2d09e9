/*
 * A no-argument callback that asks the browser to refresh when invoked.
 */
package calvavo.features.targettest

internal class RefreshSearchAction(private val browser: TargetTestWeaponBrowser) : () -> Unit {

    override fun invoke() {
        browser.refresh()
    }
}
