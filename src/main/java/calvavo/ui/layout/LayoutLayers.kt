/*
 * Stacks children on top of each other in one padded box instead of flowing them. Every child gets
 * the full inner width minus its own margins, and the same top-left origin inside the padding.
 * Intrinsic and measured sizes are the largest child size plus that child's margins, then plus
 * padding. All three passes walk the children in the order they were added.
 */
package calvavo.ui.layout

class LayoutLayers(id: String, style: LayoutStyle) : LayoutNode(id, 0f, style = style) {
    init {
        // Children overlap rather than following one another, so gaps have no meaning here and any
        // configured gap is rejected at construction.
        require(style.gap == 0f && style.rowGap == null) { "layers_have_no_flow_gap" }
    }
    override val hasLayoutContent: Boolean
        get() = true
    private val children = mutableListOf<LayoutNode>()

    fun add(node: LayoutNode) {
        own(node)
        children += node
    }

    override fun childrenCopy(): List<LayoutNode> = children.toList()

    override fun intrinsicContent(availableWidth: Float): MeasuredSize {
        val sizes = children.map { it.intrinsicSize((availableWidth - style.padding.horizontal - it.style.margin.horizontal).coerceAtLeast(0f)) }
        // Example: children 40 and 60 wide, each with 10 of horizontal margin, give 70, and a
        // horizontal padding of 8 then makes 78.
        val intrinsicMinWidth = sizes.indices.maxOfOrNull { sizes[it].minWidth + children[it].style.margin.horizontal } ?: 0f
        val intrinsicPreferredWidth = sizes.indices.maxOfOrNull { sizes[it].preferredWidth + children[it].style.margin.horizontal } ?: 0f
        val intrinsicMinHeight = sizes.indices.maxOfOrNull { sizes[it].minHeight + children[it].style.margin.vertical } ?: 0f
        val intrinsicPreferredHeight = sizes.indices.maxOfOrNull { sizes[it].preferredHeight + children[it].style.margin.vertical } ?: 0f
        val minWidth = intrinsicMinWidth + style.padding.horizontal
        val preferredWidth = intrinsicPreferredWidth + style.padding.horizontal
        val minHeight = intrinsicMinHeight + style.padding.vertical
        val preferredHeight = intrinsicPreferredHeight + style.padding.vertical
        return resolveIntrinsicSize(MeasuredSize(minWidth, preferredWidth, minHeight, preferredHeight))
    }

    override fun measureContent(width: Float) {
        rect.width = resolveMeasuredWidth(width)
        children.forEach { child ->
            val childRequestWidth = rect.width - style.padding.horizontal - child.style.margin.horizontal
            // Fails instead of measuring a child at a negative width when padding plus margins
            // exceed the resolved width.
            require(childRequestWidth >= 0f) { "layers_padding_budget_unavailable" }
            measureChild(
                child,
                childRequestWidth,
                heightLimit - style.padding.vertical - child.style.margin.vertical
            )
        }
        // Height comes from the tallest child including its vertical margin. With no children it
        // is the padding alone.
        val contentHeight = children.maxOfOrNull { it.rect.height + it.style.margin.vertical } ?: 0f
        rect.height = resolveContentHeight(contentHeight + style.padding.vertical)
    }

    override fun arrangeContent(x: Float, y: Float, width: Float) {
        val resolvedHorizontal = resolveHorizontal(x, width)
        rect.x = resolvedHorizontal.first
        rect.y = y
        rect.width = resolvedHorizontal.second
        children.forEach { child ->
            child.arrange(
                rect.x + style.padding.left + child.style.margin.left,
                y + style.padding.top + child.style.margin.top,
                rect.width - style.padding.horizontal - child.style.margin.horizontal
            )
        }
    }
}
