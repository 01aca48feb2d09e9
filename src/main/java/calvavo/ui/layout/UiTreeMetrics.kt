/*
 * Supplies the text, button and scroll measurements a tree compiler needs. By default the button
 * overloads fall back to label width and the given minimum, and contentHeight returns null.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiNode

interface UiTreeMetrics {
    fun textWidth(role: String, text: String): Float
    fun lineHeight(role: String): Float
    fun buttonWidth(text: String, height: Float): Float
    fun buttonWidth(node: UiNode.Button, height: Float): Float = buttonWidth(node.label, height)
    fun buttonLineHeight(node: UiNode.Button, minimum: Float): Float = minimum
    val buttonHeight: Float
    val textReserve: Float
    fun scrollContentWidth(viewportWidth: Float): Float
    fun contentHeight(node: UiNode, width: Float): Float? = null
}
