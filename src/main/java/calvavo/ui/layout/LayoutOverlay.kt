/*
 * Wraps one child and passes every layout pass straight through to it, taking its intrinsic size
 * from the child and giving it the full width, height and position this node receives.
 */
package calvavo.ui.layout

internal class LayoutOverlay(
    id: String,
    private val child: LayoutNode,
) : LayoutNode(id, 0f) {
    override val hasLayoutContent: Boolean = true

    init {
        own(child)
    }

    override fun childrenCopy(): List<LayoutNode> = listOf(child)

    override fun intrinsicContent(availableWidth: Float): MeasuredSize =
        resolveIntrinsicSize(child.intrinsicSize(availableWidth))

    override fun measureContent(width: Float) {
        measureChild(child, width, heightLimit)
        rect.width = width
        // The measured height is the child's own, so nothing is added around it.
        rect.height = child.rect.height
    }

    override fun allocateContentHeight(height: Float) {
        super.allocateContentHeight(height)
        child.allocateHeight(height)
    }

    override fun arrangeContent(x: Float, y: Float, width: Float) {
        rect.x = x
        rect.y = y
        rect.width = width
        child.arrange(x, y, width)
    }
}
