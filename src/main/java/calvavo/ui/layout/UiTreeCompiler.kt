/*
 * Turns a UiTreeDescription into a plan of placed nodes in a fixed box of the given width and
 * height. prepare builds a tree of layout nodes, registering each by its key, and leaves out
 * collapsed nodes. measureBox then measures that tree at exactly the box size and arranges it from
 * the origin. Only after that does it call the snapshot. The snapshot walks the description again
 * and reads the finished rects from the key map, so its output mirrors the description one to one,
 * with positions made relative to each parent.
 */
package calvavo.ui.layout

import kotlin.math.max
import calvavo.api.ui.UiAlignment
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContainer
import calvavo.api.ui.UiEdges
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodeBounds
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiRowSizing
import calvavo.api.ui.UiTreeDescription
import calvavo.api.ui.UiVisibility

object UiTreeCompiler {
    /**
     * The snapshot reads layout rects when it is invoked, not when Prepared is built, so it only
     * gives final bounds after root has been measured and arranged.
     */
    class Prepared internal constructor(
        val root: LayoutNode,
        val snapshot: (UiBudget?) -> UiTreePlan,
    )

    /**
     * Uses the budget's own width and height as the box and attaches the budget to the resulting
     * plan.
     */
    fun measure(
        description: UiTreeDescription,
        budget: UiBudget,
        metrics: UiTreeMetrics,
    ): UiTreePlan =
        measureBox(description, budget.width, budget.height, metrics, budget)

    /**
     * Same geometry as measure, but the plan carries no budget.
     */
    internal fun measureGeometry(
        description: UiTreeDescription,
        width: Float,
        height: Float,
        metrics: UiTreeMetrics,
    ): UiTreePlan =
        measureBox(description, width, height, metrics, budget = null)

    private fun measureBox(
        description: UiTreeDescription,
        width: Float,
        height: Float,
        metrics: UiTreeMetrics,
        budget: UiBudget?,
    ): UiTreePlan {
        /**
         * NaN and infinities fail here because isFinite is false for them, so only non-negative
         * finite sizes reach layout.
         */
        require(width.isFinite() && height.isFinite() && width >= 0f && height >= 0f)
        val prepared = prepare(description, metrics)
        /**
         * Minimum and maximum are equal in both axes, so the root is measured at exactly the box
         * size whatever its content asks for.
         */
        prepared.root.measure(
            LayoutConstraints(
                minWidth = width,
                maxWidth = width,
                minHeight = height,
                maxHeight = height,
            ),
        )
        /**
         * Arranging has to finish before the snapshot, because the snapshot copies the rects as
         * they are at that moment.
         */
        prepared.root.arrange(0f, 0f, width)
        return prepared.snapshot(budget)
    }

    internal fun prepare(description: UiTreeDescription, metrics: UiTreeMetrics): Prepared {
        // Buttons need a positive height floor, and the text reserve may be zero but not negative.
        require(metrics.buttonHeight.isFinite() && metrics.buttonHeight > 0f && metrics.textReserve.isFinite() && metrics.textReserve >= 0f)
        // Keyed by node key; if a key appears twice, the entry compiled last replaces the earlier
        // one in this map.
        val nodes = linkedMapOf<String, LayoutNode>()
        // A collapsed root still needs a layout node to measure, so it gets an empty one instead
        // of compiling its subtree.
        val root = if (description.root.visibility == UiVisibility.COLLAPSED) {
            LayoutNode(description.root.key, 0f).also { nodes[description.root.key] = it }
        } else {
            prepareCompile(metrics, nodes, description.root)
        }
        return Prepared(root) { budget ->
            UiTreePlan(
                revision = description.revision,
                root = prepareOutput(nodes, description.root, 0f, 0f, true),
                budget = budget,
            )
        }
    }

    /**
     * Copies the edges in left, top, right, bottom order.
     */
    private fun layoutInsets(edges: UiEdges): LayoutInsets =
        LayoutInsets(edges.left, edges.top, edges.right, edges.bottom)

    /**
     * Maps the node's grow value to flexGrow and its alignment enum one to one to the layout
     * alignment.
     */
    private fun layoutStyle(value: UiNodeStyle): LayoutStyle =
        LayoutStyle(
            padding = layoutInsets(value.padding),
            margin = layoutInsets(value.margin),
            gap = value.gap,
            minWidth = value.minWidth,
            preferredWidth = value.preferredWidth,
            maxWidth = value.maxWidth,
            minHeight = value.minHeight,
            preferredHeight = value.preferredHeight,
            maxHeight = value.maxHeight,
            flexGrow = value.grow,
            horizontalAlignment = when (value.alignment) {
                UiAlignment.START -> LayoutAlignment.Start
                UiAlignment.CENTER -> LayoutAlignment.Center
                UiAlignment.END -> LayoutAlignment.End
                UiAlignment.STRETCH -> LayoutAlignment.Stretch
            },
        )

    /**
     * Recursive. Children are compiled and registered before their parent, because the parent's
     * registration comes last.
     */
    private fun prepareCompile(
        metrics: UiTreeMetrics,
        nodes: LinkedHashMap<String, LayoutNode>,
        node: UiNode,
    ): LayoutNode {
        val style = layoutStyle(node.style)
        val output = when (node) {
            is UiNode.Text -> TextLayout(node, style, metrics)
            is UiNode.Button -> {
                // The button's box height is the largest of the metric floor, the style minimum
                // and the preferred height.
                val minBox = maxOf(
                    metrics.buttonHeight,
                    style.minHeight,
                    style.preferredHeight,
                )
                val lineMin = metrics.buttonLineHeight(node, minBox)
                // A label-only button must fit its text. For example, with lineMin 40, label width
                // 60, reserve 4 and horizontal padding 16, the minimum width is max(40, 80) = 80.
                // A button with an icon only keeps lineMin.
                val contentMin = if (node.icon == null) {
                    lineMin.coerceAtLeast(
                        metrics.buttonWidth(node, lineMin) +
                            metrics.textReserve +
                            style.padding.horizontal,
                    )
                } else {
                    lineMin
                }
                // Minimum height adds vertical padding to the line height; with lineMin 40 and
                // vertical padding 8 it becomes 48.
                LayoutNode(
                    node.key,
                    lineMin,
                    style = style.copy(
                        minWidth = max(style.minWidth, contentMin),
                        minHeight = max(style.minHeight, lineMin + style.padding.vertical),
                    ),
                )
            }
            is UiNode.Group -> when (node.kind) {
                // Rows always wrap; they hug their children only when sizing is PREFERRED.
                UiContainer.ROW -> LayoutRow(
                    id = node.key,
                    style = style,
                    stretchCrossAxis = true,
                    preferGrowingWidths = node.sizing == UiRowSizing.PREFERRED,
                ).apply {
                    // Collapsed children are skipped, so they never get an entry in nodes, and
                    // prepareOutput later emits them with zero bounds.
                    node.children.filterNot { it.visibility == UiVisibility.COLLAPSED }
                        .forEach { add(prepareCompile(metrics, nodes, it)) }
                }
                UiContainer.COLUMN -> LayoutColumn(node.key, style).apply {
                    node.children.filterNot { it.visibility == UiVisibility.COLLAPSED }
                        .forEach { add(prepareCompile(metrics, nodes, it)) }
                }
                UiContainer.GRID -> LayoutGrid(node.key, node.tracks, style, node.cellSizing).apply {
                    node.children.filterNot { it.visibility == UiVisibility.COLLAPSED }
                        .forEach { add(prepareCompile(metrics, nodes, it)) }
                }
                UiContainer.LAYERS -> LayoutLayers(node.key, style).apply {
                    node.children.filterNot { it.visibility == UiVisibility.COLLAPSED }
                        .forEach { add(prepareCompile(metrics, nodes, it)) }
                }
            }
            is UiNode.Padding -> if (node.child.visibility == UiVisibility.COLLAPSED) {
                // With a collapsed child, the padding node becomes an empty column that keeps its
                // own style, so its margins and size rules still apply.
                LayoutColumn(node.key, style)
            } else {
                // The inset is zero because the padding node's space comes from its style.
                LayoutPadding(
                    id = node.key,
                    child = prepareCompile(metrics, nodes, node.child),
                    insets = LayoutInsets(),
                    style = style,
                )
            }
            is UiNode.Scroll -> {
                // A scroll node must have a child that is not collapsed; the child may not carry a
                // margin.
                require(node.child.visibility != UiVisibility.COLLAPSED) {
                    "scroll_requires_content:${node.key}"
                }
                require(node.child.style.margin == UiEdges()) {
                    "scroll_child_margin_requires_wrapper:${node.key}"
                }
                ScrollLayout(node.key, prepareCompile(metrics, nodes, node.child), style, metrics)
            }
            is UiNode.Spacer -> LayoutNode(
                node.key,
                style.preferredHeight,
                style = style,
            )
            is UiNode.External, is UiNode.Managed -> {
                // Externally sized content may not have padding and must get height from at least
                // one of preferred height, minimum height or grow; otherwise compilation fails
                // with the key in the message.
                require(style.padding == LayoutInsets()) {
                    "content_padding_requires_wrapper:${node.key}"
                }
                require(
                    style.preferredHeight > 0f ||
                        style.minHeight > 0f ||
                        style.flexGrow > 0f,
                ) {
                    "content_requires_allocated_height:${node.key}"
                }
                object : LayoutNode(
                    node.key,
                    style.preferredHeight,
                    style = style,
                ) {
                    /**
                     * The width is resolved first, then the metrics report a height for that
                     * width. A null height falls back to preferredHeight, and a negative or
                     * non-finite height fails.
                     */
                    override fun measureContent(maxWidth: Float) {
                        rect.width = resolveMeasuredWidth(maxWidth)
                        val contentHeight =
                            metrics.contentHeight(node, rect.width)
                        require(
                            contentHeight == null ||
                                contentHeight.isFinite() &&
                                contentHeight >= 0f,
                        ) { "ui_tree_content_measure_invalid:${node.key}" }
                        rect.height = resolveContentHeight(
                            contentHeight ?: style.preferredHeight,
                        )
                    }
                }
            }
        }
        nodes[node.key] = output
        return output
    }

    /**
     * Walks the full description, including collapsed nodes, and turns the absolute rects into
     * positions relative to the parent.
     */
    private fun prepareOutput(
        nodes: LinkedHashMap<String, LayoutNode>,
        node: UiNode,
        parentX: Float,
        parentY: Float,
        inheritedVisible: Boolean,
    ): UiTreePlacement {
        val layout = nodes[node.key]
        // Once a node is collapsed or has no layout node, its whole subtree is emitted invisible
        // at the origin with zero size.
        if (node.visibility == UiVisibility.COLLAPSED || layout == null) {
            return UiTreePlacement(
                node = node,
                bounds = UiNodeBounds(0f, 0f, 0f, 0f),
                visible = false,
                children = node.children.map { child ->
                    prepareOutput(
                        nodes,
                        child,
                        parentX = 0f,
                        parentY = 0f,
                        inheritedVisible = false,
                    )
                },
            )
        }

        val rect = layout.rect
        // A node is visible only if every ancestor is visible and it is VISIBLE itself; any other
        // state that is not collapsed keeps its bounds but is marked invisible.
        val visible = inheritedVisible && node.visibility == UiVisibility.VISIBLE
        // Only scroll nodes report content sizes that differ from their own rect.
        val scroll = layout as? ScrollLayout
        val children = if (scroll == null) {
            node.children.map { child ->
                prepareOutput(
                    nodes = nodes,
                    node = child,
                    parentX = rect.x,
                    parentY = rect.y,
                    inheritedVisible = visible,
                )
            }
        } else {
            // Scroll content is positioned relative to the scrolled area, not the parent.
            listOf(
                prepareOutput(
                    nodes = nodes,
                    node = checkNotNull((node as? UiNode.Scroll)?.child),
                    parentX = 0f,
                    parentY = 0f,
                    inheritedVisible = visible,
                ),
            )
        }
        // Bounds are relative: a rect at x 30 under a parent at x 10 gets x 20. A scroll child is
        // arranged at 0,0, so its offsets are already relative to the scrolled area.
        return UiTreePlacement(
            node = node,
            bounds = UiNodeBounds(
                x = rect.x - parentX,
                y = rect.y - parentY,
                width = rect.width,
                height = rect.height,
            ),
            visible = visible,
            children = children,
            lines = (layout as? TextLayout)?.lines ?: emptyList(),
            contentWidth = scroll?.contentWidth ?: rect.width,
            contentHeight = scroll?.contentHeight ?: rect.height,
        )
    }

    /**
     * Wraps a text node into lines whose width depends on the measured width, and reports its size
     * from the number of lines.
     */
    private class TextLayout(
        private val value: UiNode.Text,
        style: LayoutStyle,
        private val metrics: UiTreeMetrics,
    ) : LayoutNode(value.key, 0f, style = style) {
        /**
         * Stays empty until measureContent runs, and is replaced on every measure.
         */
        var lines: List<UiTreeTextLine> = emptyList()
            private set

        override val hasLayoutContent: Boolean
            get() = true

        /**
         * The line height must be positive so that the line count maps to a real height.
         */
        private fun lineHeight(): Float =
            metrics.lineHeight(value.role).also {
                require(it.isFinite() && it > 0f)
            }

        private fun width(text: String): Float =
            metrics.textWidth(value.role, text).also {
                require(it.isFinite() && it >= 0f)
            }

        /**
         * Text can use the width left after padding and reserve; for example, 100 available minus
         * 16 padding minus 4 reserve leaves 80. If nothing is left, measuring fails instead of
         * producing zero-width lines.
         */
        private fun fragments(available: Float): List<String> {
            val content = available - style.padding.horizontal - metrics.textReserve
            require(content > 0f) { "$id: text_width_budget_unavailable" }
            return ItemCardLayout.wrap(value.text, content, ::width)
        }

        /**
         * The minimum width is the widest single code point plus reserve and padding, so text may
         * wrap down to one character per line. The preferred width comes from the longest explicit
         * line. Height is found by wrapping at the larger of the available width and the minimum.
         */
        override fun intrinsicContent(availableWidth: Float): MeasuredSize {
            // Iterating by code points keeps a surrogate pair together as one character when
            // measured.
            val characters = value.text.codePoints().toArray()
            val intrinsic = characters.maxOfOrNull { codePoint ->
                width(String(Character.toChars(codePoint)))
            } ?: 0f
            val minWidth = intrinsic + metrics.textReserve + style.padding.horizontal
            val longest = value.text.lines().maxOfOrNull(::width) ?: 0f
            val height = fragments(max(availableWidth, minWidth)).size *
                lineHeight() +
                style.padding.vertical
            return resolveIntrinsicSize(
                MeasuredSize(
                    minWidth = minWidth,
                    preferredWidth = max(
                        minWidth,
                        longest + metrics.textReserve + style.padding.horizontal,
                    ),
                    minHeight = height,
                    preferredHeight = height,
                ),
            )
        }

        /**
         * Line bounds are relative to the text node. With a top padding of 4 and a line height of
         * 20, the line at index 2 starts at y 44.
         */
        override fun measureContent(maxWidth: Float) {
            rect.width = resolveMeasuredWidth(maxWidth)
            val lineHeight = lineHeight()
            lines = fragments(rect.width).mapIndexed { index, text ->
                UiTreeTextLine(
                    text = text,
                    bounds = UiNodeBounds(
                        x = style.padding.left,
                        y = style.padding.top + index * lineHeight,
                        width = rect.width - style.padding.horizontal,
                        height = lineHeight,
                    ),
                )
            }
            // For example, 3 lines at 20 plus vertical padding 8 gives 68 before the style limits
            // are applied.
            val natural = lines.size * lineHeight + style.padding.vertical
            rect.height = resolveContentHeight(natural)
        }
    }

    /**
     * Lays out one child inside a viewport. The child is measured and arranged at the narrower
     * content width that the metrics give for the viewport width.
     */
    private class ScrollLayout(
        id: String,
        private val child: LayoutNode,
        style: LayoutStyle,
        private val metrics: UiTreeMetrics,
    ) : LayoutNode(id, 0f, style = style) {
        /**
         * Set on each measure. Placements report it as the scrolled content's width.
         */
        var contentWidth: Float = 0f
            private set

        init {
            own(child)
        }

        /**
         * The child is the only node returned as this layout's children.
         */
        override fun childrenCopy(): List<LayoutNode> = listOf(child)

        /**
         * Never smaller than the viewport, even if the child is shorter.
         */
        val contentHeight: Float
            get() = max(rect.height, child.rect.height)

        /**
         * The child's widths are taken at the reserved width, and the reserved amount is added
         * back. For example, with 200 available and 188 reserved, a child minimum of 100 becomes
         * 112. A minimum height of zero lets the viewport shrink to nothing vertically.
         */
        override fun intrinsicContent(availableWidth: Float): MeasuredSize {
            val reservedWidth = metrics.scrollContentWidth(availableWidth)
            require(reservedWidth.isFinite() && reservedWidth > 0f && reservedWidth <= availableWidth)
            val intrinsic = child.intrinsicSize(reservedWidth)
            return resolveIntrinsicSize(
                MeasuredSize(
                    minWidth = intrinsic.minWidth + availableWidth - reservedWidth,
                    preferredWidth = intrinsic.preferredWidth + availableWidth -
                        reservedWidth,
                    minHeight = 0f,
                    preferredHeight = style.preferredHeight,
                ),
            )
        }

        /**
         * The viewport takes its positive preferred height, or else the child's height, clamped
         * between minHeight and heightLimit. The child must be measured first because its height
         * can decide the result.
         */
        override fun measureContent(maxWidth: Float) {
            rect.width = resolveMeasuredWidth(maxWidth)
            contentWidth = metrics.scrollContentWidth(rect.width)
            require(
                contentWidth.isFinite() &&
                    contentWidth > 0f &&
                    contentWidth <= rect.width,
            )
            child.measure(contentWidth)
            rect.height = (style.preferredHeight.takeIf { it > 0f } ?: child.rect.height)
                .coerceIn(style.minHeight, heightLimit)
        }

        /**
         * The base class places the viewport; the child is placed at its own origin, independent
         * of where the viewport lies.
         */
        override fun arrangeContent(x: Float, y: Float, width: Float) {
            super.arrangeContent(x, y, width)
            child.arrange(0f, 0f, contentWidth)
        }
    }
}
