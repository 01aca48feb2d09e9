/*
 * Deferred action that cancels the pending inputs of one fixed child component through
 * NativePanelTree.
 */
package calvavo.features.details

import com.fs.starfarer.api.ui.UIComponentAPI
import calvavo.game.ui.NativePanelTree

internal class CancelChildInputsAction(
    private val child: UIComponentAPI,
) : () -> Unit {
    override fun invoke() {
        NativePanelTree.cancelInputs(child)
    }
}
