/*
 * Invokes the action with the node's key and action id, throwing ClassCastException if the node is
 * not a UiNode.Button.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiNode

internal class InsertButtonCall(private val action: (String, String) -> Unit, private val node: UiNode) : () -> Unit {
    override fun invoke() {
        action(node.key, (node as UiNode.Button).actionId)
    }
}
