/*
 * Surrounds one child with space made of explicit insets, this node's style padding and the
 * child's margin, summed per side by contentInsets. Each pass takes those insets off the width or
 * height before handing it to the child and adds them back afterwards, or offsets the child by
 * them when arranging. The secondary constructor applies one padding value to all four sides.
 */
package calvavo.ui.layout

internal class LayoutPadding(
    id: String,
    private val child: LayoutNode,
    private val insets: LayoutInsets,
    style: LayoutStyle = LayoutStyle(),
) : LayoutNode(id, 0f, style = style) {
    constructor(
        id: String,
        child: LayoutNode,
        padding: Float,
        style: LayoutStyle = LayoutStyle(),
    ) : this(id, child, LayoutInsets(padding, padding, padding, padding), style)

    override val hasLayoutContent: Boolean = true

    init {
        own(child)
    }

    override fun childrenCopy(): List<LayoutNode> = listOf(child)

    // Explicit insets plus this node's padding plus the child's margin.
    private fun contentInsets(): LayoutInsets = LayoutInsets(
        left = insets.left + style.padding.left + child.style.margin.left,
        top = insets.top + style.padding.top + child.style.margin.top,
        right = insets.right + style.padding.right + child.style.margin.right,
        bottom = insets.bottom + style.padding.bottom + child.style.margin.bottom,
    )

    override fun intrinsicContent(availableWidth: Float): MeasuredSize {
        val currentInsets = contentInsets()
        // Clamped at zero, so insets wider than the offer still query the child with a valid
        // width: 50 available with 60 of insets gives the child 0.
        val childAvailable = (availableWidth - currentInsets.horizontal).coerceAtLeast(0f)
        val child = child.intrinsicSize(childAvailable)
        return resolveIntrinsicSize(MeasuredSize(
            minWidth = child.minWidth + currentInsets.horizontal,
            preferredWidth = child.preferredWidth + currentInsets.horizontal,
            minHeight = child.minHeight + currentInsets.vertical,
            preferredHeight = child.preferredHeight + currentInsets.vertical,
        ))
    }

    override fun measureContent(width: Float) {
        rect.width = resolveMeasuredWidth(width)
        val currentInsets = contentInsets()
        val childAvailable = rect.width - currentInsets.horizontal
        // Unlike the intrinsic pass, measuring throws rather than clamps: a resolved width of 40
        // with 50 of horizontal insets leaves -10.
        require(childAvailable >= 0f) { "$id: padding_budget_unavailable" }
        measureChild(child, childAvailable, heightLimit - currentInsets.vertical)
        rect.height = resolveContentHeight(child.rect.height + currentInsets.vertical)
    }

    override fun allocateContentHeight(height: Float) {
        super.allocateContentHeight(height)
        // Only a child with positive flexGrow receives extra height, and the negated test also
        // skips a NaN flexGrow.
        if (!(child.style.flexGrow > 0f)) return
        val currentInsets = contentInsets()
        // The target is capped at the child's maxHeight and then raised to its minHeight, so the
        // minimum wins when they conflict.
        val target = minOf(child.style.maxHeight, height - currentInsets.vertical)
        child.allocateHeight(target.coerceAtLeast(child.style.minHeight))
    }

    override fun arrangeContent(x: Float, y: Float, width: Float) {
        val (resolvedX, resolvedWidth) = resolveHorizontal(x, width)
        rect.x = resolvedX
        rect.y = y
        rect.width = resolvedWidth
        val currentInsets = contentInsets()
        child.arrange(
            x = rect.x + currentInsets.left,
            y = y + currentInsets.top,
            width = rect.width - currentInsets.horizontal,
        )
    }
}
