/*
 * Wraps the browser's clearPreparing as a no-argument callback.
 */
package calvavo.features.targettest

internal class WeaponClearPreparingAction(
    private val browser: TargetTestWeaponBrowser,
) : () -> Unit {
    override fun invoke() = browser.clearPreparing()
}
