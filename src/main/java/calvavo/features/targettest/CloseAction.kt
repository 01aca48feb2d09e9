/*
 * Marks the browser closed by setting its flag; nothing else happens here.
 */
package calvavo.features.targettest

internal class CloseAction(
    private val browser: TargetTestWeaponBrowser
) : Function0<Unit> {
    override fun invoke() {
        browser.closed = true
    }
}
