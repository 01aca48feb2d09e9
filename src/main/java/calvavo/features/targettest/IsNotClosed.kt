/*
 * Returns true until MarkClosed sets the browser's closed flag.
 */
package calvavo.features.targettest

internal class IsNotClosed(
    private val browser: TargetTestWeaponBrowser,
) : () -> Boolean {
    override fun invoke(): Boolean = !browser.closed
}
