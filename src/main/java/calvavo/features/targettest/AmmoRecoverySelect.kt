/*
 * Sets the ammo-recovery filter from an option index, where index 0 means true and any other index
 * means false, then refreshes the browser.
 */
package calvavo.features.targettest

internal class AmmoRecoverySelect(private val browser: TargetTestWeaponBrowser) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // Choosing the option that is already set clears the filter.
        browser.state.ammoRecovery = (index == 0).takeUnless {
            browser.state.ammoRecovery == it
        }
        browser.refresh()
    }
}
