/*
 * Builds the node tree for one filter section, an optional title leaf beside or above a grid of
 * equal-height choice cells, and turns it into geometry or placed bounds. build chooses the title
 * placement. For AUTO it lays out a trial side-by-side tree at the given width and keeps that form
 * only if every choice lands on one row. demand compiles geometry; for AUTO it uses the stacked
 * tree, asking for the preferred width of the side-by-side one. Both go through nodes, which makes
 * the keys "$id.heading" and "$id.choice-N" that Nodes.placed later looks up in an arranged tree.
 */
package calvavo.ui.layout

import java.util.Collections
import calvavo.api.search.FilterLayout
import calvavo.api.search.FilterTitlePlacement
import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTextAppearance
import calvavo.api.ui.UiTreeDescription
import calvavo.api.ui.UiVisibility

internal object FilterSectionLayout {
    /**
     * Holds the built root plus the keys needed to read back bounds; titleKey is null when there
     * is no title or it is not fully visible.
     */
    data class Nodes(val node: UiNode, val titleKey: String?, val choiceKeys: List<String>, val sectionHeading: Boolean) {
        /**
         * Looks up every stored key in an already arranged geometry tree, offset by x and y, so
         * that tree must have been built from these same keys.
         */
        fun placed(tree: UiGeometryDemand, x: Float = 0f, y: Float = 0f): CatalogLayout.FilterSection = CatalogLayout.FilterSection(
            tree.bounds(node.key, x, y),
            titleKey?.let { tree.bounds(it, x, y) },
            choiceKeys.map { tree.bounds(it, x, y) },
            sectionHeading,
            node.key,
            node.visibility,
        )
    }

    /** Picks the short or full title, or null when the title is not visible. */
    fun title(shortTitle: String, fullTitle: String, collapsed: Boolean, visible: Boolean): String? = (if (collapsed) shortTitle else fullTitle).takeIf { visible }

    fun build(
        id: String,
        width: Float,
        count: Int,
        cellMinimum: Float,
        rowHeight: Float,
        headingHeight: Float,
        title: String?,
        labelWidth: Float,
        gap: Float,
        headingGap: Float,
        layout: FilterLayout,
        visibility: UiVisibility = UiVisibility.VISIBLE,
    ): Nodes {
        // Rejects NaN, infinite or negative width, a negative count, and a cell minimum that is
        // not positive, before any layout runs.
        require(width.isFinite() && width >= 0f && count >= 0 && cellMinimum.isFinite() && cellMinimum > 0f)
        // The title is dropped when there are no choices or it is collapsed, so an empty section
        // never reserves heading space.
        val title = title?.takeIf { count > 0 && layout.titleVisibility != UiVisibility.COLLAPSED }
        val sideBySide = when (layout.titlePlacement) {
            FilterTitlePlacement.BESIDE -> title != null
            FilterTitlePlacement.ABOVE -> false
            // Side by side only if all choices still fit on a single row at this width.
            FilterTitlePlacement.AUTO -> title != null && run {
                val probe = nodes(id, count, cellMinimum, rowHeight, headingHeight, title, labelWidth, gap, headingGap, layout, sideBySide = true)
                val laid = UiGeometryCompilation.demand(UiTreeDescription(0L, probe.node))
                // If measuring or arranging at this width throws IllegalArgumentException, the
                // trial counts as not fitting and the title goes above.
                try {
                    laid.measure(width)
                    laid.arrange(0f, 0f, width)
                    val ys = probe.choiceKeys.map(laid::bounds).map { it.y }
                    // For example, three choices with tops 0, 0, 0 give one distinct y and stay
                    // side by side; a wrap giving 0 and 24 gives two, so the title goes above.
                    ys.distinct().size <= 1
                } catch (e: IllegalArgumentException) {
                    false
                }
            }
        }
        val tree = nodes(id, count, cellMinimum, rowHeight, headingHeight, title, labelWidth, gap, headingGap, layout, sideBySide)
        // Section visibility is applied to the root only after the placement choice, so the trial
        // tree is always measured as visible.
        return tree.copy(node = UiTreeDescription(0L, tree.node).withVisibility(0L, mapOf(id to visibility)).root)
    }

    fun demand(
        id: String,
        count: Int,
        cellMinimum: Float,
        rowHeight: Float,
        headingHeight: Float,
        title: String?,
        labelWidth: Float,
        gap: Float,
        headingGap: Float,
        layout: FilterLayout,
    ): UiGeometryDemand {
        // BESIDE and AUTO start side by side; nodes still builds a column unless a title survives
        // its filter.
        val sideBySide = layout.titlePlacement != FilterTitlePlacement.ABOVE
        val tree = nodes(id, count, cellMinimum, rowHeight, headingHeight, title, labelWidth, gap, headingGap, layout, sideBySide)
        if (layout.titlePlacement != FilterTitlePlacement.AUTO) {
            return UiGeometryCompilation.demand(UiTreeDescription(0L, tree.node))
        }
        // The side-by-side tree's intrinsic preferred width, which the stacked fallback below asks
        // for.
        val availablePreferred = UiGeometryCompilation.demand(UiTreeDescription(0L, tree.node)).intrinsicSize(0f).preferredWidth
        val verticalTree = nodes(id, count, cellMinimum, rowHeight, headingHeight, title, labelWidth, gap, headingGap, layout, sideBySide = false)
        // The stacked arrangement, preferring the width of the side-by-side one.
        val vertical = verticalTree.node as UiNode.Group
        val column = UiNodes.column(
            id,
            vertical.children,
            vertical.style.copy(preferredWidth = availablePreferred),
        )
        return UiGeometryCompilation.demand(UiTreeDescription(0L, column))
    }

    /**
     * Stacks built sections in one column, spaced by gap, below a spacer of topOffset that keeps
     * room for the slot heading. The section keys stay in the tree, so Nodes.placed can read them
     * back from the result once it is arranged.
     */
    fun stack(sections: List<Nodes>, gap: Float, topOffset: Float): UiGeometryDemand =
        UiGeometryCompilation.demand(
            UiTreeDescription(
                0L,
                UiNodes.column(
                    "sections",
                    listOf(
                        UiNodes.spacer("sections.heading", UiNodeStyle(minHeight = topOffset, preferredHeight = topOffset)),
                        UiNodes.column("sections.rows", sections.map(Nodes::node), UiNodeStyle(gap = gap)),
                    ),
                ),
            ),
        )

    private fun nodes(
        id: String,
        count: Int,
        cellMinimum: Float,
        rowHeight: Float,
        headingHeight: Float,
        title: String?,
        labelWidth: Float,
        gap: Float,
        headingGap: Float,
        layout: FilterLayout,
        sideBySide: Boolean,
    ): Nodes {
        require(count >= 0 && labelWidth.isFinite() && labelWidth >= 0f)
        // Repeats build's filter because demand passes the raw title straight in.
        val title = title?.takeIf { count > 0 && layout.titleVisibility != UiVisibility.COLLAPSED }
        val heading = title?.let {
            leaf(
                "$id.heading",
                if (sideBySide) rowHeight else headingHeight,
                if (sideBySide) UiNodeStyle(labelWidth, labelWidth, labelWidth) else UiNodeStyle(),
                layout.titleVisibility,
            )
        }
        // Keys are numbered from zero; for example, id "size" with count 2 gives "size.choice-0"
        // and "size.choice-1".
        val choiceKeys = Collections.unmodifiableList(List(count) { "$id.choice-$it" })
        // When beside the title, the grid has weight 1 and takes the rest of the row; when
        // stacked, its weight is 0.
        val buttons = UiNodes.grid(
            "$id.buttons",
            layout.tracks,
            choiceKeys.map { leaf(it, rowHeight, UiNodeStyle(cellMinimum, cellMinimum)) },
            UiNodeStyle(grow = if (sideBySide) 1f else 0f, gap = gap),
            cellSizing = layout.cellSizing,
        )
        val children = listOfNotNull(heading) + buttons
        // A row separates title and grid by gap; a column uses headingGap instead.
        val root = if (sideBySide && title != null) UiNodes.row(id, children, UiNodeStyle(gap = gap)) else UiNodes.column(id, children, UiNodeStyle(gap = headingGap))
        // A title that is present but not VISIBLE still takes space but reports no titleKey;
        // sectionHeading needs a surviving title with SECTION_HEADING appearance.
        return Nodes(
            root,
            heading?.key?.takeIf { layout.titleVisibility == UiVisibility.VISIBLE },
            choiceKeys,
            title != null && layout.titleAppearance == UiTextAppearance.SECTION_HEADING,
        )
    }

    /** Fixed-height leaf: a spacer when the height is zero, otherwise a prepared external node. */
    private fun leaf(
        key: String,
        height: Float,
        style: UiNodeStyle,
        visibility: UiVisibility = UiVisibility.VISIBLE,
    ): UiNode {
        val style = style.copy(minHeight = height, maxHeight = height)
        // A zero height, such as a headingHeight of 0, yields an empty spacer instead of a
        // prepared external node.
        return if (height == 0f) {
            UiNodes.spacer(key, style, visibility)
        } else UiNodes.external(key, key, 0L, UiContentMode.PREPARED, style, visibility)
    }
}
