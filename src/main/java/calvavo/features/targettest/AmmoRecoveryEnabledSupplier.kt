/*
 * Supplies the browser state's ammoRecoveryEnabled flag, read fresh on every call.
 */
package calvavo.features.targettest

internal class AmmoRecoveryEnabledSupplier(private val browser: TargetTestWeaponBrowser) : () -> Boolean {
    override fun invoke(): Boolean =
            browser.state.ammoRecoveryEnabled
}
