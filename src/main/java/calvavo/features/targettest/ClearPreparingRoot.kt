/*
 * Cancels inputs on the preparing root panel, if one exists. It clears that root only while no
 * failure is recorded, so after a failure the root stays on the browser.
 */
package calvavo.features.targettest

import kotlin.jvm.internal.Ref

import calvavo.game.ui.NativePanelTree

internal class ClearPreparingRoot(
    private val browser: TargetTestWeaponBrowser,
    private val failure: Ref.ObjectRef<Throwable?>,
) : () -> Unit {
    override fun invoke() {
        val root = browser.preparingRoot
        if (root != null) {
            NativePanelTree.cancelInputs(root)
        }
        if (failure.element == null) browser.preparingRoot = null
    }
}
