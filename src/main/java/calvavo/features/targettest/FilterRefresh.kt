/*
 * Asks the target-test weapon browser to refresh each time this callback is invoked.
 */
package calvavo.features.targettest

internal class FilterRefresh(private val browser: TargetTestWeaponBrowser) : () -> Unit {
    override fun invoke() {
        browser.refresh()
    }
}
