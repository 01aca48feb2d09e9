/*
 * Sets the browser's closed flag, after which IsNotClosed returns false.
 */
package calvavo.features.targettest

internal class MarkClosed(
    private val browser: TargetTestWeaponBrowser,
) : () -> Unit {
    override fun invoke() {
        browser.closed = true
    }
}
