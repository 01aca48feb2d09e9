/*
 * A no-argument callback that asks the browser to refresh, just as RefreshSearchAction does.
 */
package calvavo.features.targettest

internal class RefreshSourceAction(private val browser: TargetTestWeaponBrowser) : () -> Unit {

    override fun invoke() {
        browser.refresh()
    }
}
