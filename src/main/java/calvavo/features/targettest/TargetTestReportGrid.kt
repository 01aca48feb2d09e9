/*
 * Lays out one row of report cells: `columns` picks how many fixed-width columns fit a width, and
 * `row` turns per-cell heights and grow weights into measured rectangles. `row` builds a row tree
 * of spacer nodes, measures it with `UiTreeCompiler` inside a width by tallest-height budget, then
 * reads back the bounds of the row and of each cell by key.
 */
package calvavo.features.targettest

import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.UiTreeCompiler
import calvavo.ui.layout.UiTreeMetrics

internal object TargetTestReportGrid {
    /**
     * Counts one extra gap so n columns need n widths plus n-1 gaps; with a column width of 300
     * and gap 20, width 940 gives 960/320 = 3, and the result is always clamped to 1..4.
     */
    fun columns(width: Float): Int =
        ((width + TargetTestSpacing.contentGap) /
            (LayoutDefinitions.targetTestReportColumnWidth + TargetTestSpacing.contentGap))
            .toInt().coerceIn(1, 4)

    fun row(
        width: Float,
        gap: Float,
        heights: List<Float>,
        weights: List<Float> = heights.map { 1f },
    ): Row {
        require(width.isFinite() && width > 0f && gap.isFinite() && gap >= 0f)
        require(heights.isNotEmpty() && heights.size == weights.size)
        require(heights.all { it.isFinite() && it >= 0f } &&
            weights.all { it.isFinite() && it > 0f })
        // The gaps between n cells need gap*(n-1) of width, so three cells with gap 10 need at
        // least 20 before any cell width remains.
        if (width < gap * (heights.size - 1)) throw IllegalArgumentException("report_row_gap_budget_unavailable")
        val height = heights.max()
        // `height` is the budget height for the whole row, so a row whose cells are all zero
        // height is rejected.
        if (!(height > 0f)) throw IllegalArgumentException("report_row_height_budget_unavailable")
        // Each spacer's height is pinned to its own value, while its weight sets its share of the
        // leftover width.
        val children = heights.mapIndexed { index, childHeight ->
            UiNodes.spacer(
                key = "column-$index",
                style = UiNodeStyle(
                    minHeight = childHeight,
                    preferredHeight = childHeight,
                    maxHeight = childHeight,
                    grow = weights[index],
                ),
            )
        }
        val root = UiNodes.row(
            key = "report-row",
            children = children,
            style = UiNodeStyle(gap = gap),
        )
        val tree = UiTreeCompiler.measure(
            description = UiTreeDescription(0L, root),
            budget = UiBudget(0f, 0f, width, height),
            metrics = geometryMetrics,
        )
        // Keys are the `column-$index` keys built above plus the root key, so a missing bound
        // means the measure step dropped a node.
        fun rect(key: String): LayoutRect =
            checkNotNull(tree.boundsInRoot(key)).let { LayoutRect(it.x, it.y, it.width, it.height) }
        return Row(
            rect = rect(root.key),
            cells = heights.indices.map { rect("column-$it") },
        )
    }

    data class Row(val rect: LayoutRect, val cells: List<LayoutRect>)

    /**
     * The tree holds only spacers; any text, button or scroll measurement query throws instead of
     * returning a made-up size.
     */
    private val geometryMetrics = object : UiTreeMetrics {
        override val buttonHeight = 1f
        override val textReserve = 0f
        override fun textWidth(role: String, text: String): Float = error("report_text_owned_by_native_leaf")
        override fun lineHeight(role: String): Float = error("report_text_owned_by_native_leaf")
        override fun buttonWidth(text: String, height: Float): Float = error("report_buttons_owned_by_native_leaf")
        override fun scrollContentWidth(viewportWidth: Float): Float = error("report_scroll_owned_by_page_tree")
    }
}
