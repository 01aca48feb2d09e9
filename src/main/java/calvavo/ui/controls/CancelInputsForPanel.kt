/*
 * Callback that cancels native inputs on the root panel, unless the plan's root node is a Group or
 * Padding.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.CustomPanelAPI

import calvavo.api.ui.UiNode
import calvavo.game.ui.NativePanelTree
import calvavo.ui.layout.UiTreePlan

internal class CancelInputsForPanel(
    private val plan: UiTreePlan,
    private val root: CustomPanelAPI?,
) : () -> Unit {
    override fun invoke() {
        if (plan.root.node !is UiNode.Group && plan.root.node !is UiNode.Padding) {
            // For any other node kind, root must be non-null or this throws.
            NativePanelTree.cancelInputs(root!!)
        }
    }
}
