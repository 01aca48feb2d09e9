/*
 * Adapts a layout node and a render lambda into a Widget, forwarding render calls to that lambda.
 */
package calvavo.ui.controls

import calvavo.ui.layout.LayoutNode

internal class SimpleWidget(
    override val node: LayoutNode,
    override val dividerBefore: Boolean = false,
    override val hasNativeContent: Boolean = true,
    contentInputs: List<Any?>? = null,
    private val renderFn: (FilterRow, LayoutNode) -> Unit
) : Widget {
    /**
     * Copied so that later changes to the caller's list don't alter these inputs.
     */
    override val contentInputs = contentInputs?.toList()

    override fun render(side: FilterRow, node: LayoutNode) {
        renderFn(side, node)
    }
}
