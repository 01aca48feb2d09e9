/*
 * Lays children out in rows of equal-width cells, with the column count either fixed or fitted to
 * the widest child minimum width, up to a maximum. Intrinsic sizing picks columns leniently.
 * measureContent instead checks strictly that every cell can hold the widest child minimum,
 * throwing otherwise, and records the column count and cell width it chose. arrangeContent reuses
 * those recorded values, so it must run after a measure pass. The companion helpers hold the
 * shared arithmetic for cell width and for fitting columns.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiGridCellSizing
import calvavo.api.ui.UiGridTracks

class LayoutGrid(
    id: String,
    private val tracks: UiGridTracks,
    style: LayoutStyle = LayoutStyle(),
    private val cellSizing: UiGridCellSizing = UiGridCellSizing.STRETCH
) : LayoutNode(id, 0f, style = style) {

    /**
     * Shorthand for a fixed number of columns with stretched cells.
     */
    constructor(id: String, columns: Int, style: LayoutStyle = LayoutStyle()) :
        this(id, UiGridTracks.Fixed(columns), style)

    override val hasLayoutContent: Boolean get() = true

    companion object {
        /**
         * Splits the width left after the gaps between columns evenly; for width 300, 3 columns
         * and gap 10, each cell is (300 - 20) / 3 = 93.33.
         */
        internal fun cellWidth(contentWidth: Float, columns: Int, gap: Float): Float =
            (contentWidth - gap * (columns - 1)) / columns

        // Binary search for the largest column count whose cell width still reaches the minimum.
        internal fun capacity(
            contentWidth: Float,
            minimum: Float,
            gap: Float,
            maxColumns: Int = Int.MAX_VALUE
        ): Int {
            // A result of 0 means even a single column is narrower than the minimum.
            require(contentWidth.isFinite() && minimum.isFinite() && gap.isFinite() && minimum >= 0f && gap >= 0f && maxColumns > 0)
            var low = 0
            var high = maxColumns
            while (low < high) {
                // Rounds the midpoint up so that setting low to probe always makes progress, and
                // sums in Long so a high of Int.MAX_VALUE cannot overflow. Example: width 300,
                // minimum 90, gap 10, at most 5 columns: probe 3 gives 93.3 and raises low to 3,
                // probe 4 gives 67.5 and drops high to 3, so 3 is returned.
                val probe = low + ((high.toLong() - low + 1L) / 2L).toInt()
                if (cellWidth(contentWidth, probe, gap) >= minimum) low = probe else high = probe - 1
            }
            return low
        }
    }

    private val children = mutableListOf<LayoutNode>()
    /**
     * Set by measureContent and read back by arrangeContent, so arranging uses the layout chosen
     * at measure time instead of recomputing it.
     */
    private var measuredColumns = 1
    private var measuredCellWidth = 0f

    fun add(node: LayoutNode): LayoutNode {
        own(node)
        children += node
        return node
    }

    /**
     * Returns a new list, so callers cannot change the grid's children through it.
     */
    override fun childrenCopy(): List<LayoutNode> = children.toList()

    /**
     * Each child is rebuilt as a plain LayoutNode carrying only its id, preferred height, gap,
     * style and offset rectangle. The copy keeps the default measured column count and cell width.
     */
    fun placedCopy(x: Float, y: Float): LayoutGrid {
        return LayoutGrid(id, tracks, style, cellSizing).also { copy ->
            copy.rect.x = rect.x + x
            copy.rect.y = rect.y + y
            copy.rect.width = rect.width
            copy.rect.height = rect.height
            for (child in children) {
                val placed = LayoutNode(child.id, child.preferredHeight, child.gapAfter, child.style)
                placed.rect.x = child.rect.x + x
                placed.rect.y = child.rect.y + y
                placed.rect.width = child.rect.width
                placed.rect.height = child.rect.height
                copy.add(placed)
            }
        }
    }

    override fun intrinsicContent(availableWidth: Float): MeasuredSize {
        // Non-strict count: a width too narrow for any column still yields one column instead of
        // throwing.
        val columns = trackCount(availableWidth - style.padding.horizontal, false)
        val allocated = allocatedCell(availableWidth - style.padding.horizontal, columns)
        val measuredChildren = children.map { child ->
            child.intrinsicSize((allocated - child.style.margin.horizontal).coerceAtLeast(0f))
        }
        val rows = children.indices.chunked(columns)
        val gaps = (style.rowGap ?: style.gap) * (rows.size - 1).coerceAtLeast(0)
        val minimumCell = measuredChildren.indices.maxOfOrNull { measuredChildren[it].minWidth + children[it].style.margin.horizontal } ?: 0f
        val preferredCell = measuredChildren.indices.maxOfOrNull { measuredChildren[it].preferredWidth + children[it].style.margin.horizontal } ?: 0f
        // Fit grids can shrink to one column, so their minimum width is one widest-minimum cell.
        // Their preferred width spreads the widest preferred cell over as many columns as the
        // children allow, up to maxColumns.
        val minimumColumns = if (tracks is UiGridTracks.Fit) 1 else columns
        val preferredColumns = if (tracks is UiGridTracks.Fit) tracks.maxColumns.coerceAtMost(children.size).coerceAtLeast(1) else columns
        val result = MeasuredSize(
            minimumCell * minimumColumns + style.gap * (minimumColumns - 1) + style.padding.horizontal,
            preferredCell * preferredColumns + style.gap * (preferredColumns - 1) + style.padding.horizontal,
            rows.sumOf { row -> (row.maxOfOrNull { measuredChildren[it].minHeight + children[it].style.margin.vertical } ?: 0f).toDouble() }.toFloat() + gaps + style.padding.vertical,
            rows.sumOf { row -> (row.maxOfOrNull { measuredChildren[it].preferredHeight + children[it].style.margin.vertical } ?: 0f).toDouble() }.toFloat() + gaps + style.padding.vertical
        )
        return resolveIntrinsicSize(result)
    }

    override fun measureContent(width: Float) {
        rect.width = resolveMeasuredWidth(width)
        val columns = trackCount(rect.width - style.padding.horizontal, true)
        measuredColumns = columns
        val cell = allocatedCell(rect.width - style.padding.horizontal, columns)
        require(cell >= 0f) { "$id: grid_budget_unavailable" }
        measuredCellWidth = cell
        val rows = children.chunked(columns)
        // Row height hints are built only when a finite height limit applies and overflow is
        // Visible; otherwise verticalAllocation receives empty lists.
        val rowHints = if (heightLimit.isFinite() && style.overflow == LayoutOverflow.Visible) rows.map { row ->
            row.map { child -> child.intrinsicSize((cell - child.style.margin.horizontal).coerceAtLeast(0f)) }
        } else emptyList()
        val allocations = verticalAllocation(
            rowHints.mapIndexed { index, hints -> hints.indices.maxOfOrNull { hints[it].minHeight + rows[index][it].style.margin.vertical } ?: 0f },
            rowHints.mapIndexed { index, hints -> hints.indices.maxOfOrNull { hints[it].preferredHeight + rows[index][it].style.margin.vertical } ?: 0f },
            List(rowHints.size) { Float.POSITIVE_INFINITY },
            style.padding.vertical + (style.rowGap ?: style.gap) * (rows.size - 1).coerceAtLeast(0)
        )
        // A null allocation leaves every child unbounded in height.
        rows.forEachIndexed { index, row ->
            row.forEach { child ->
                measureChild(child, cell - child.style.margin.horizontal, (allocations?.get(index) ?: Float.POSITIVE_INFINITY) - child.style.margin.vertical)
            }
        }
        // The row count is a ceiling division: 7 children in 3 columns give (7 + 2) / 3 = 3 rows
        // and so 2 row gaps.
        rect.height = resolveContentHeight(rows.sumOf { row ->
            (row.maxOfOrNull { it.rect.height + it.style.margin.vertical } ?: 0f).toDouble()
        }.toFloat() + (style.rowGap ?: style.gap) * ((children.size + columns - 1) / columns - 1).coerceAtLeast(0) + style.padding.vertical)
    }

    override fun arrangeContent(x: Float, y: Float, width: Float) {
        val resolved = resolveHorizontal(x, width)
        rect.x = resolved.first; rect.y = y; rect.width = resolved.second
        val columns = measuredColumns
        val cell = measuredCellWidth
        var rowY = y + style.padding.top
        children.chunked(columns).forEach { row ->
            val rowHeight = row.maxOfOrNull { it.rect.height + it.style.margin.vertical } ?: 0f
            // Column x steps by cell plus gap. With left padding 8, cell 93.33 and gap 10, the
            // third child starts at 8 + 2 × 103.33 = 214.67 past the grid's x, plus its own left
            // margin.
            row.forEachIndexed { index, child ->
                child.arrange(
                    rect.x + style.padding.left + index * (cell + style.gap) + child.style.margin.left,
                    rowY + child.style.margin.top,
                    cell - child.style.margin.horizontal
                )
            }
            // Each row advances by its tallest child including margins, with rowGap falling back
            // to gap.
            rowY += rowHeight + (style.rowGap ?: style.gap)
        }
    }

    private fun trackCount(width: Float, strict: Boolean): Int {
        // An empty grid counts as one column, so the chunking and cell division never see zero.
        if (children.isEmpty()) return 1
        val minimumCell = children.maxOfOrNull {
            it.intrinsicSize(width.coerceAtLeast(0f)).minWidth + it.style.margin.horizontal
        } ?: 0f
        val columns = when (tracks) {
            is UiGridTracks.Fixed -> tracks.count
            is UiGridTracks.Fit -> {
                // Fit never offers more columns than there are children; with unbounded width it
                // takes that maximum directly.
                val maximum = tracks.maxColumns.coerceAtMost(children.size)
                if (width.isFinite()) capacity(width, minimumCell, style.gap, maximum) else maximum
            }
        }
        // Strict mode rejects a width where the chosen columns cannot give each cell the widest
        // child minimum, including a Fit capacity of 0. The final coercion to at least one column
        // only matters in lenient mode.
        if (strict) require(columns > 0 && cellWidth(width, columns, style.gap) >= minimumCell) {
            "$id: minimum_budget_unavailable"
        }
        return columns.coerceAtLeast(1)
    }

    /**
     * Stretch fills the whole slot; other sizing caps the cell at the widest preferred child width
     * plus margins, but never above the slot.
     */
    private fun allocatedCell(contentWidth: Float, columns: Int): Float {
        val slotWidth = cellWidth(contentWidth, columns, style.gap)
        return if (cellSizing == UiGridCellSizing.STRETCH) slotWidth else minOf(
            slotWidth,
            children.maxOfOrNull { child ->
                child.intrinsicSize(contentWidth.coerceAtLeast(0f)).preferredWidth + child.style.margin.horizontal
            } ?: 0f
        )
    }
}
