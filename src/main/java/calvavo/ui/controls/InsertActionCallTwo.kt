/*
 * Passes the node's key and button action id to the action; a node that is not a UiNode.Button
 * throws ClassCastException.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiNode

internal class InsertActionCallTwo(private val action: (String, String) -> Unit, private val node: UiNode) : () -> Unit {
    override fun invoke() {
        action(node.key, (node as UiNode.Button).actionId)
    }
}
