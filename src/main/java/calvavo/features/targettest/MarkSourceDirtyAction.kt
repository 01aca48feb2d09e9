/*
 * A callback that marks the browser's source as dirty by setting sourceDirty to true.
 */
package calvavo.features.targettest

internal class MarkSourceDirtyAction(private val browser: TargetTestWeaponBrowser) : () -> Unit {

    override fun invoke() {
        browser.sourceDirty = true
    }
}
