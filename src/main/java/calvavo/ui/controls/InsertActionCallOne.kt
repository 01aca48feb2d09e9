/*
 * Calls the action with the node's key and action id, and throws ClassCastException unless the
 * node is a UiNode.Button.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiNode

internal class InsertActionCallOne(private val action: (String, String) -> Unit, private val node: UiNode) : () -> Unit {
    override fun invoke() {
        action(node.key, (node as UiNode.Button).actionId)
    }
}
