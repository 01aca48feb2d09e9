/*
 * Shows an ammo-recovery option as checked when no filter is set, or when (index == 0) equals the
 * stored value.
 */
package calvavo.features.targettest

internal class AmmoRecoveryChoice(private val browser: TargetTestWeaponBrowser) : (Int) -> Boolean {
    /**
     * Example: with false stored, index 1 gives true and index 0 gives false.
     */
    override fun invoke(index: Int): Boolean =
            browser.state.ammoRecovery == null ||
                    browser.state.ammoRecovery == (index == 0)
}
