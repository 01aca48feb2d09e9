/*
 * Lays out items in a fixed-column grid where each row is as tall as its tallest item, taking row
 * geometry from the UI layout engine. The constructor measures one template row per distinct
 * height, stacks rows with the gap between them, and stores every item's rect and each row's top.
 * Queries map scroll offsets to rows and item indices by binary search over those fixed tops.
 */
package calvavo.ui.layout

import kotlin.math.min
import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect

internal class MeasuredItemGrid(
    width: Float,
    heights: List<Float>,
    val columns: Int,
    private val gap: Float,
) {
    private val cells: List<LayoutRect>
    val height: Float
    private val rowTops: FloatArray

    init {
        require(
            columns > 0 &&
                width.isFinite() && width > 0f &&
                gap.isFinite() && gap >= 0f &&
                heights.all { it.isFinite() && it > 0f }
        )
        // With 3 columns, heights [10, 20, 5, 8] give rows 20 and 8; chunks are never empty, so
        // maxOrNull is never null.
        val rows = heights.chunked(columns).map { it.maxOrNull()!! }
        val templates = linkedMapOf<Float, Tracks>()
        if (rows.isEmpty()) tracks(width, null)
        // Rows of equal height share one measured template, so layout runs once per distinct
        // height.
        val measuredRows = rows.map { h -> templates.getOrPut(h) { tracks(width, h) } }
        var top = 0f
        // Each row starts after the previous row's measured height plus the gap: rows measuring 20
        // and 8 with gap 4 give tops 0 and 24.
        rowTops = FloatArray(rows.size) { row ->
            val position = top
            top += measuredRows[row].height + gap
            position
        }
        cells = heights.indices.map { index ->
            val tracks = measuredRows[index / columns]
            val cell = tracks.cell
            cell.copy(x = cell.x + (index % columns) * tracks.stride, y = rowTops[index / columns] + cell.y)
        }
        height = if (rows.isEmpty()) 0f else measuredRows.sumOf { it.height.toDouble() }.toFloat() + gap * (rows.size - 1)
        require(height.isFinite() && cells.all { it.y.isFinite() }) { "item_grid_height_budget_unavailable" }
        // Fails if float rounding leaves two row tops equal, which would make rowAt ambiguous.
        require(rowTops.indices.drop(1).all { rowTops[it] > rowTops[it - 1] }) { "item_grid_row_precision_unavailable" }
    }

    val rowCount: Int
        get() = rowTops.size

    fun cell(index: Int): LayoutRect = cells[index].copy()

    // Binary search for the last row whose top is at or before the offset.
    fun rowAt(offset: Float): Int {
        if (rowTops.isEmpty()) return 0
        var low = 0
        var high = rowTops.lastIndex
        while (low < high) {
            val mid = (low + high + 1) / 2
            // Rounding mid up keeps the loop advancing when low becomes mid.
            if (rowTops[mid] <= offset) low = mid else high = mid - 1
        }
        return low
    }

    fun firstIndex(offset: Float): Int = rowAt(offset) * columns

    fun relativeOffset(offset: Float): Float =
        if (rowTops.isEmpty()) 0f else maxOf(0f, offset - rowTops[rowAt(offset)])

    fun offset(index: Int, relative: Float): Float {
        if (cells.isEmpty()) return 0f
        val first = index.coerceIn(0, cells.lastIndex)
        val top = cells[first].y
        val bottom = rowTops.getOrNull(first / columns + 1) ?: height
        val requested = top + relative.coerceAtLeast(0f)
        // Clamping below the next row's top keeps the result inside this row, so rowAt maps it
        // back to the same row.
        return minOf(requested, Math.nextDown(bottom)).coerceAtLeast(top)
    }

    fun visibleRange(offset: Float, viewport: Float): IntRange {
        require(offset.isFinite() && viewport.isFinite() && viewport > 0f)
        if (cells.isEmpty()) return IntRange.EMPTY
        // The range runs from one row above the top-edge row through one row below the bottom-edge
        // row: with 3 columns and rows 2 and 4, items 3 until 18, capped at the item count.
        val first = (rowAt(offset) - 1).coerceAtLeast(0) * columns
        val last = (rowAt(offset + viewport) + 2) * columns
        return first until last.coerceAtMost(cells.size)
    }

    private fun tracks(width: Float, rowHeight: Float?): Tracks {
        // Two leaves suffice: the first gives the cell rect, and the offset to the second gives
        // the column stride.
        val leaves = List<UiNode>(min(columns, 2)) { index ->
            if (rowHeight == null) UiNodes.spacer("track$index")
            else UiNodes.external(
                bindingId = "track$index",
                key = "track$index",
                contentRevision = 0,
                mode = UiContentMode.PREPARED,
                style = UiNodeStyle(minHeight = rowHeight, preferredHeight = rowHeight),
            )
        }
        val root = UiGeometryCompilation.demand(
            UiTreeDescription(0, UiNodes.grid("item-row", columns, leaves, UiNodeStyle(gap = gap))),
        )
        root.measure(width)
        root.arrange(0f, 0f, width)
        val first = root.bounds("track0")
        val stride = if (columns == 1) 0f else root.bounds("track1").x - first.x
        return Tracks(first, stride, root.bounds("item-row").height)
    }

    private data class Tracks(val cell: LayoutRect, val stride: Float, val height: Float)
}
