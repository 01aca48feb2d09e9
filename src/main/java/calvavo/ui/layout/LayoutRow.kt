/*
 * Lays child nodes out left to right in a single row. intrinsicContent reports the row's minimum
 * and preferred size, and measureContent picks each child's width through widths() and
 * LayoutAxisAllocation.distribute, then measures the children and stores those widths.
 * allocateContentHeight can stretch children to the row's height. arrangeContent places children
 * using the stored widths, so it needs a measure pass after the last add.
 */
package calvavo.ui.layout

/**
 * stretchCrossAxis makes allocateContentHeight pass the row height down to every child, and
 * preferGrowingWidths makes every child start from its preferred width.
 */
internal class LayoutRow(
    id: String,
    style: LayoutStyle,
    private val stretchCrossAxis: Boolean,
    private val preferGrowingWidths: Boolean,
) : LayoutNode(id, 0f, style = style) {
    constructor(id: String, style: LayoutStyle = LayoutStyle(), stretchCrossAxis: Boolean = false) :
        this(id, style, stretchCrossAxis, false)

    /**
     * Children keep the order they were added, which is also their left-to-right order.
     */
    private val children = mutableListOf<LayoutNode>()

    /** Widths assigned to each child by the last measure pass, used when arranging. */
    private var allocatedWidths: List<Float> = emptyList()

    fun add(node: LayoutNode): LayoutNode {
        own(node)
        children += node
        return node
    }
    override fun childrenCopy(): List<LayoutNode> = children.toList()
    override val hasLayoutContent: Boolean get() = true
    /**
     * With 3 children, gap 4, 8 of horizontal padding and no margins, the overhead is 8 + 4 * 2 =
     * 16; an empty row counts no gaps.
     */
    private fun horizontalOverhead(): Float = style.padding.horizontal + style.gap * (children.size - 1).coerceAtLeast(0) + children.sumOf { it.style.margin.horizontal.toDouble() }.toFloat()
    private fun widths(available: Float, sizes: List<MeasuredSize>): List<Float> {
        // Growing children start from their minimum and share the rest; rows without any growing or
        // explicitly sized child split the width evenly; otherwise children start from their preferred width.
        val growing = children.any { it.style.flexGrow > 0f }
        // A finite maxWidth, or any positive preferred or minimum width, makes a child explicitly
        // sized.
        val explicit = children.any { it.style.preferredWidth > 0f || it.style.minWidth > 0f || it.style.maxWidth.isFinite() }
        val preferredWidths = children.indices.map { index ->
            when {
                !preferGrowingWidths && growing && children[index].style.flexGrow > 0f -> sizes[index].minWidth
                // With 300 available and 3 children, each starts at 100; coerceAtLeast keeps the
                // divisor from reaching zero.
                !preferGrowingWidths && !growing && !explicit -> available / children.size.coerceAtLeast(1)
                else -> sizes[index].preferredWidth
            }
        }
        return LayoutAxisAllocation.distribute(
            budget = available,
            minimums = sizes.map { it.minWidth },
            preferred = preferredWidths,
            maximums = children.map { it.style.maxWidth },
            weights = children.map { it.style.flexGrow },
        )
    }
    override fun intrinsicContent(availableWidth: Float): MeasuredSize {
        val overhead = horizontalOverhead()
        val childAvailable = (availableWidth - overhead).coerceAtLeast(0f)
        val sizes = children.map { node ->
            node.intrinsicSize(childAvailable)
        }
        val rigidMinimum = sizes.sumOf { it.minWidth.toDouble() }
        // When the minimums alone overflow the space, each child simply takes its minimum and
        // distribution is skipped.
        val widths = if (rigidMinimum > childAvailable) sizes.map { it.minWidth } else widths(childAvailable, sizes)
        val measuredChildren = children.indices.map { index -> children[index].intrinsicSize(widths[index]) }
        // Reported widths sum the children's own sizes plus overhead, while heights use the
        // children re-measured at their assigned widths.
        val min = sizes.sumOf { it.minWidth.toDouble() }.toFloat() + overhead
        val preferred = sizes.sumOf { it.preferredWidth.toDouble() }.toFloat() + overhead
        return resolveIntrinsicSize(
            MeasuredSize(
                min,
                preferred,
                minHeight = (measuredChildren.indices.maxOfOrNull { measuredChildren[it].minHeight + children[it].style.margin.vertical } ?: 0f) + style.padding.vertical,
                preferredHeight = (measuredChildren.indices.maxOfOrNull { measuredChildren[it].preferredHeight + children[it].style.margin.vertical } ?: 0f) + style.padding.vertical,
            )
        )
    }
    override fun measureContent(width: Float) {
        rect.width = resolveMeasuredWidth(width)
        val available = rect.width - horizontalOverhead()
        // Fails when padding, gaps and margins already exceed the row's width.
        require(available >= 0f) { "$id: row_padding_budget_unavailable" }
        val sizes = children.map { node -> node.intrinsicSize(available) }
        val columns = widths(available, sizes)
        // Each child's height limit loses the row's vertical padding and the child's own vertical
        // margins.
        children.zip(columns).forEach { (node, childWidth) -> measureChild(node, childWidth, heightLimit - style.padding.vertical - node.style.margin.vertical) }
        allocatedWidths = columns
        rect.height = resolveContentHeight((children.maxOfOrNull { it.rect.height + it.style.margin.vertical } ?: 0f) + style.padding.vertical)
    }
    override fun allocateContentHeight(height: Float) {
        super.allocateContentHeight(height)
        // A stretched child gets the row height less padding and its margins, capped at its
        // maxHeight.
        if (stretchCrossAxis) children.forEach { child -> child.allocateHeight(minOf(child.style.maxHeight, height - style.padding.vertical - child.style.margin.vertical)) }
    }
    override fun arrangeContent(x: Float, y: Float, width: Float) {
        val resolved = resolveHorizontal(x, width)
        rect.x = resolved.first
        rect.y = y
        rect.width = resolved.second
        var cursor = rect.x + style.padding.left
        children.forEachIndexed { index, child ->
            val childWidth = allocatedWidths[index]
            child.arrange(cursor + child.style.margin.left, y + style.padding.top + child.style.margin.top, childWidth)
            // With padding.left 8, widths 100, no margins and gap 4, children start at x + 8 and x
            // + 112.
            cursor += childWidth + child.style.margin.horizontal + style.gap
        }
    }
}
