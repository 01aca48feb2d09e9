/*
 * Cancels pending inputs on the browser's preparing root, then may drop the root.
 */
package calvavo.features.targettest

import calvavo.game.ui.NativePanelTree
import kotlin.jvm.internal.Ref

internal class ClearPreparingAction(
    private val browser: TargetTestTargetBrowser,
    private val failure: Ref.ObjectRef<Throwable?>,
) : () -> Unit {
    override fun invoke() {
                browser.preparingRoot?.let(NativePanelTree::cancelInputs)
                // A recorded failure keeps the root referenced; only a clean run clears it.
                if (failure.element == null) browser.preparingRoot = null
    }
}
