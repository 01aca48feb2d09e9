/*
 * Refreshes the weapon browser whenever the filter controls invoke this callback.
 */
package calvavo.features.targettest

internal class FilterControlsRefresh(private val browser: TargetTestWeaponBrowser) : () -> Unit {
    override fun invoke() {
        browser.refresh()
    }
}
