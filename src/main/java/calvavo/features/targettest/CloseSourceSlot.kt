/*
 * No-argument callback that closes the browser's source slot.
 */
package calvavo.features.targettest

internal class CloseSourceSlot(
    private val browser: TargetTestWeaponBrowser,
) : () -> Unit {
    override fun invoke() {
        browser.sourceSlot.close()
    }
}
