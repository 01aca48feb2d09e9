/*
 * Wraps a root panel so that calling it passes that root to NativePanelTree.cancelInputs.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.game.ui.NativePanelTree

internal class CancelInputsAction(
    private val root: CustomPanelAPI,
) : () -> Unit {
    override fun invoke() {
        NativePanelTree.cancelInputs(root)
    }
}
