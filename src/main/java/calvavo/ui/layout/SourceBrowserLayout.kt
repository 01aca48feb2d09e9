/*
 * Measures the source browser by building a column of fixed-height leaves, compiling it with
 * UiGeometryCompilation against a budget as tall as all rows and gaps, then reading each keyed
 * leaf's bounds back out, offset by the caller's origin. The measure method checks its inputs,
 * picks the tree height and assembles the node tree. The measurePicker method calls measure with
 * picker settings and then replaces the content height. Plan holds the resulting rectangles and
 * the compilation they came from.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect

/**
 * Measures the source browser: two header rows, an optional tab row and a tree that takes
 * the remaining height as the column's only growing child.
 */
object SourceBrowserLayout {
    /**
     * The geometry field is declared in the body rather than the constructor, so copy, equals and
     * hashCode ignore it; snapshot and measurePicker therefore set it again on each copy.
     */
    data class Plan(
        val search: LayoutRect,
        val selection: LayoutRect,
        val tree: LayoutRect,
        val tabs: List<LayoutRect> = emptyList(),
        val contentHeight: Float = tree.height,
        val overflowed: Boolean = false
    ) {
        /** Compiled geometry backing this source-browser measurement. */
        internal var geometry: UiGeometryCompilation? = null

        /** Copies the rectangles while retaining the shared measurement result. */
        fun snapshot(): Plan = copy(
            search = search.copy(),
            selection = selection.copy(),
            tree = tree.copy(),
            tabs = tabs.map { it.copy() }
        ).also { snapshot -> snapshot.geometry = geometry }
    }

    enum class HeaderOrder { SEARCH_FIRST, SELECTION_FIRST }
    enum class Overflow { REJECT, MINIMUM_ROW }

    fun measure(
        bounds: LayoutRect,
        rowHeight: Float,
        gap: Float,
        minimumTreeHeight: Float,
        tabs: Boolean = false,
        order: HeaderOrder = HeaderOrder.SEARCH_FIRST,
        overflow: Overflow = Overflow.REJECT
    ): Plan? {
        // Invalid numbers give null rather than an exception, so callers can treat a bad input the
        // same as a layout that does not fit.
        if (
            !listOf(
                bounds.x, bounds.y, bounds.width, bounds.height, rowHeight, gap, minimumTreeHeight
            ).all { it.isFinite() } ||
            rowHeight <= 0f ||
            gap < 0f ||
            minimumTreeHeight < 0f
        ) return null
        // Each fixed row is followed by one gap, including the gap above the tree. For example,
        // height 200, row 20, gap 4 and tabs give a requested tree of 200 - 60 - 12 = 128.
        val fixedRows = if (tabs) 3 else 2
        val requestedTree = bounds.height - rowHeight * fixedRows - gap * fixedRows
        // A tab row with width no larger than the gap leaves no room for its two cells. REJECT
        // fails whenever the tree cannot reach the minimum height.
        if (
            bounds.width <= 0f ||
            (tabs && bounds.width <= gap) ||
            (overflow == Overflow.REJECT && requestedTree < minimumTreeHeight)
        ) return null
        // MINIMUM_ROW lifts a short tree to one row. For example, a requested tree of -10 with
        // rowHeight 20 becomes 20, which later sets overflowed.
        val treeHeight = if (overflow == Overflow.MINIMUM_ROW) {
            requestedTree.coerceAtLeast(rowHeight)
        } else {
            requestedTree
        }
        val search = measureLeaf("source.search", rowHeight)
        val selection = measureLeaf("source.selection", rowHeight)
        val tree = measureLeaf("source.tree", treeHeight, grow = 1f)
        val leadingHeaders = if (order == HeaderOrder.SEARCH_FIRST) {
            listOf(search, selection)
        } else {
            listOf(selection, search)
        }
        // The tab row is held at rowHeight, and its two leaves grow equally to share the width
        // left after the gap.
        val tabsChild = if (tabs) {
            val tabKeys = listOf("source.mod", "source.design")
            listOf(
                UiNodes.row(
                    "source.tabs",
                    tabKeys.map { key -> measureLeaf(key, rowHeight, grow = 1f) },
                    measureFixed(rowHeight).gap(gap)
                )
            )
        } else {
            emptyList()
        }
        // This equals bounds.height unless the tree was lifted, in which case it is taller. It
        // sizes the budget only; Plan keeps the tree height as its contentHeight.
        val contentHeight = rowHeight * fixedRows + gap * fixedRows + treeHeight
        val compilation = UiGeometryCompilation.compile(
            UiTreeDescription(0L, UiNodes.column(
                key = "source.browser",
                children = leadingHeaders + tabsChild + tree,
                style = UiNodeStyle(gap = gap)
            )),
            UiBudget(0f, 0f, bounds.width, contentHeight)
        )
        val plan = compilation.plan
        return Plan(
            search = measureRect(plan, bounds, search.key),
            selection = measureRect(plan, bounds, selection.key),
            tree = measureRect(plan, bounds, tree.key),
            tabs = if (tabs) listOf("source.mod", "source.design").map { key ->
                measureRect(plan, bounds, key)
            } else {
                emptyList()
            },
            overflowed = treeHeight > requestedTree
        ).also { result ->
            result.geometry = compilation
        }
    }

    /** Minimum picker height; the tab row adds one row and one gap. */
    fun minimumPickerHeight(
        rowHeight: Float,
        gap: Float,
        bottomPadding: Float,
        tabs: Boolean = true
    ): Float = rowHeight * (if (tabs) 5f else 4f) +
            gap * (if (tabs) 4f else 3f) +
            bottomPadding

    /**
     * Measures the picker with the selection row first and a tree of at least one row. The content
     * height covers the visible rows plus the bottom padding, and is never less than the tree.
     */
    fun measurePicker(
        width: Float,
        height: Float,
        rowHeight: Float,
        gap: Float,
        visibleRows: Int,
        bottomPadding: Float,
        tabs: Boolean = true
    ): Plan {
        // With MINIMUM_ROW, measure returns null only for invalid numbers, a zero width, or tabs
        // whose width is no larger than the gap. In those cases checkNotNull throws
        // IllegalStateException.
        val source = checkNotNull(measure(
            bounds = LayoutRect(0f, 0f, width, height),
            rowHeight = rowHeight,
            gap = gap,
            minimumTreeHeight = rowHeight,
            tabs = tabs,
            order = HeaderOrder.SELECTION_FIRST,
            overflow = Overflow.MINIMUM_ROW
        ))
        // The content height comes from the visible row count plus the padding, never less than
        // the tree height. The rectangles from measure are kept unchanged.
        return source.copy(
            contentHeight = (SidebarLayout.rowsHeight(visibleRows, rowHeight, gap) + bottomPadding)
                .coerceAtLeast(source.tree.height)
        ).also { result -> result.geometry = source.geometry }
    }

    private fun measureFixed(height: Float): UiNodeStyle = UiNodeStyle(
        minHeight = height,
        preferredHeight = height,
        maxHeight = height
    )

    private fun measureLeaf(
        key: String,
        height: Float,
        grow: Float = 0f
    ): UiNode.External = UiNodes.external(
        key = key,
        bindingId = key,
        contentRevision = 0L,
        mode = UiContentMode.PREPARED,
        style = measureFixed(height).grow(grow)
    )

    private fun measureRect(
        plan: UiTreePlan,
        bounds: LayoutRect,
        key: String
    ): LayoutRect {
        // This throws if the compiled plan has no bounds for the key. Plan bounds are relative to
        // a budget at 0,0, so the bounds origin is added here.
        val b = checkNotNull(plan.boundsInRoot(key))
        return LayoutRect(bounds.x + b.x, bounds.y + b.y, b.width, b.height)
    }
}
