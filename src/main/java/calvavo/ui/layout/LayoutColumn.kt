/*
 * Stacks child nodes top to bottom, each as wide as the column's content box minus its own
 * margins. intrinsicContent reports the widest child and the summed child heights. measureContent
 * measures every child and sets the column height. allocateContentHeight then spreads any extra
 * height by flexGrow. arrangeContent walks a vertical cursor to place each child. All four share
 * verticalOverhead, so spacing counted while sizing matches spacing applied while placing.
 */
package calvavo.ui.layout

import kotlin.math.abs
import kotlin.math.max

class LayoutColumn(
    id: String,
    style: LayoutStyle = LayoutStyle(),
) : LayoutNode(id, 0f, style = style) {
    /**
     * Insertion order is stacking order; node(id) returns the first match, so with duplicate ids
     * the later child can't be found this way.
     */
    private val children = mutableListOf<LayoutNode>()

    override val hasLayoutContent: Boolean
        get() = true

    fun add(node: LayoutNode): LayoutNode {
        // own(node) runs before the child is listed.
        own(node)
        children += node
        return node
    }

    fun node(id: String): LayoutNode? =
        children.firstOrNull { it.id == id }

    override fun childrenCopy(): List<LayoutNode> =
        children.toList()

    private fun trailingSpace(child: LayoutNode): Float =
        child.style.margin.bottom + child.gapAfter

    /**
     * Adds padding, one gap between each pair of children (none for zero or one child) and every
     * child's top margin, bottom margin and gapAfter; e.g. padding 8 total, gap 4, three children
     * with margins 2 and 1 gives 8 + 8 + 9 = 25.
     */
    private fun verticalOverhead(): Float =
        style.padding.vertical +
        style.gap * max(children.size - 1, 0) +
            children.sumOf { (it.style.margin.top + trailingSpace(it)).toDouble() }.toFloat()

    override fun intrinsicContent(availableWidth: Float): MeasuredSize {
        val contentWidth = (availableWidth - style.padding.horizontal).coerceAtLeast(0f)
        val childSizes = children.map { child ->
            child.intrinsicSize(
                (contentWidth - child.style.margin.horizontal).coerceAtLeast(0f),
            )
        }
        val horizontalOverhead = style.padding.horizontal
        val verticalOverhead = verticalOverhead()
        // Width is the widest child plus its margins and the padding, and falls back to the
        // padding alone when there are no children; height is the sum of child heights plus the
        // full vertical overhead.
        return resolveIntrinsicSize(
            MeasuredSize(
                minWidth = childSizes.indices.maxOfOrNull { index ->
                    childSizes[index].minWidth +
                        children[index].style.margin.horizontal +
                        horizontalOverhead
                } ?: horizontalOverhead,
                preferredWidth = childSizes.indices.maxOfOrNull { index ->
                    childSizes[index].preferredWidth +
                        children[index].style.margin.horizontal +
                        horizontalOverhead
                } ?: horizontalOverhead,
                minHeight = childSizes.sumOf { it.minHeight.toDouble() }
                    .toFloat() + verticalOverhead,
                preferredHeight = childSizes.sumOf { it.preferredHeight.toDouble() }
                    .toFloat() + verticalOverhead,
            ),
        )
    }

    override fun measureContent(width: Float) {
        rect.width = resolveMeasuredWidth(width)
        val overhead = verticalOverhead()
        // Children are measured up front only when the column has a finite height limit and
        // visible overflow; otherwise verticalAllocation gets empty lists.
        val measuredSizes = if (
            heightLimit.isFinite() &&
            style.overflow == LayoutOverflow.Visible
        ) {
            children.map { child ->
                child.intrinsicSize(
                    (rect.width - style.padding.horizontal - child.style.margin.horizontal)
                        .coerceAtLeast(0f),
                )
            }
        } else {
            emptyList()
        }
        val heights = verticalAllocation(
            measuredSizes.map { it.minHeight },
            measuredSizes.map { it.preferredHeight },
            children.map { it.style.maxHeight },
            overhead,
        )
        children.forEachIndexed { index, child ->
            val childWidth = rect.width - style.padding.horizontal - child.style.margin.horizontal
            // Fails when padding plus a child's margins exceed the column width, rather than
            // measuring a child at negative width.
            require(childWidth >= 0f) {
                "$id: padding_budget_unavailable"
            }
            measureChild(
                child,
                childWidth,
                heights?.get(index) ?: Float.POSITIVE_INFINITY,
            )
        }
        rect.height = resolveContentHeight(
            children.sumOf { it.rect.height.toDouble() }.toFloat() + overhead,
        )
        allocateHeight(rect.height)
    }

    fun measure(width: Float, height: Float) {
        measure(width)
        require(height.isFinite() && height >= 0f)
        // Takes the taller of the measured and requested heights, then caps it at maxHeight.
        allocateHeight(max(rect.height, height).coerceAtMost(style.maxHeight))
    }

    override fun allocateContentHeight(height: Float) {
        super.allocateContentHeight(height)
        val overhead = verticalOverhead()
        val currentHeight = children.sumOf { it.rect.height.toDouble() }.toFloat() + overhead

        // A difference within 0.01 counts as equal, so small float error doesn't redistribute
        // heights.
        if (abs(height - currentHeight) <= 0.01f) {
            return
        }
        // Shrinking below the children's total is skipped unless overflow is Visible, so children
        // keep their heights and overflow the column.
        if (height + 0.01f < currentHeight &&
            style.overflow != LayoutOverflow.Visible
        ) {
            return
        }

        // Current heights act as both the starting sizes and the minimums.
        val resizedHeights = LayoutAxisAllocation.distribute(
            (height - overhead).coerceAtLeast(0f),
            children.map { it.rect.height },
            children.map { it.rect.height },
            children.map { max(it.rect.height, it.style.maxHeight) },
            children.map { it.style.flexGrow },
        )
        // distribute returns one height per child in the same order, which lets zip pair them.
        children.zip(resizedHeights).forEach { (child, resizedHeight) ->
            child.allocateHeight(resizedHeight)
        }
    }

    override fun arrangeContent(x: Float, y: Float, width: Float) {
        val horizontal = resolveHorizontal(x, width)
        rect.x = horizontal.first
        rect.y = y
        rect.width = horizontal.second

        // With top padding 4, a child with top margin 2, height 10 and bottom margin 1, and gap 3,
        // that child sits at y + 6 and the next child's margin starts at y + 20.
        var cursor = y + style.padding.top
        children.forEachIndexed { index, child ->
            cursor += child.style.margin.top
            val childX = rect.x + style.padding.left + child.style.margin.left
            val childWidth = rect.width -
                style.padding.horizontal -
                child.style.margin.horizontal
            child.arrange(childX, cursor, childWidth)
            cursor += child.rect.height + trailingSpace(child)
            if (index != children.lastIndex) {
                cursor += style.gap
            }
        }
    }
}
