/*
 * No-argument callback that cancels input on the browser's close action.
 */
package calvavo.features.targettest

internal class CancelCloseInput(
    private val browser: TargetTestWeaponBrowser,
) : () -> Unit {
    override fun invoke() {
        browser.closeAction.cancelInput()
    }
}
