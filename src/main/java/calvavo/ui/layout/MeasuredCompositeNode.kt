/*
 * Keeps one factory-built child per width and reuses it until the width changes or the node is
 * invalidated. measureContent builds or reuses the child, measures it, places it at the origin and
 * takes its height; allocateContentHeight later passes the final height on to it.
 */
package calvavo.ui.layout

/** One retained child recreated whenever its measured width changes, participating in measurement/cleanup. */
class MeasuredCompositeNode(
    id: String,
    private val factory: (width: Float) -> LayoutNode,
) : LayoutNode(id, 0f) {

    override val hasLayoutContent: Boolean get() = true

    /**
     * NaN equals no width, so the first measure after construction or invalidation always calls
     * the factory.
     */
    private var width = Float.NaN
    private var content: LayoutNode? = null

    override fun onInvalidated() {
        releaseContent(content); width = Float.NaN; content = null
    }

    /**
     * Builds a throwaway child only to size it; the retained content is left untouched.
     */
    override fun intrinsicContent(availableWidth: Float): MeasuredSize =
        factory(availableWidth).intrinsicSize(availableWidth).let(::resolveIntrinsicSize)

    override fun measureContent(width: Float) {
        super.measureContent(width)
        val next = if (this.width == width) checkNotNull(content) else factory(width)
        replaceContent(content, next)
        content = next
        measureChild(next, width, heightLimit); next.arrange(0f, 0f, next.rect.width)
        this.width = width
        rect.height = next.rect.height
    }

    override fun allocateContentHeight(height: Float) {
        super.allocateContentHeight(height)
        content?.also { it.allocateHeight(height); it.arrange(0f, 0f, it.rect.width) }
    }

    fun content(): LayoutNode {
        check(phase != LayoutPhase.Unmeasured) { "$id: content_requires_current_measurement" }
        return checkNotNull(content)
    }

    /** The current content as the geometry tree its factory compiled. */
    val tree: UiGeometryDemand get() = content() as UiGeometryDemand

    override fun childrenCopy(): List<LayoutNode> = listOfNotNull(content)
}
