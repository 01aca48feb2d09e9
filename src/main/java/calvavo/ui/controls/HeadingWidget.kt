/*
 * Renders a section heading into a filter row's panel, at the rect its layout node assigns, using
 * a fixed heading height.
 */
package calvavo.ui.controls

import calvavo.game.ui.NativeControls
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.LayoutNode

class HeadingWidget(key: String, private val text: String) : Widget {
    override val node = LayoutNode(key, LayoutDefinitions.sectionHeadingHeight)
    override fun render(side: FilterRow, node: LayoutNode) {
        val r = node.rect
        val tip = side.panel.createUIElement(r.width, r.height, false)
        NativeControls.heading(tip, text)
        // The element is sized to the layout rect before it is placed at the rect's top-left
        // corner.
        tip.position.setSize(r.width, r.height)
        side.panel.addUIElement(tip).inTL(r.x, r.y)
    }
}
