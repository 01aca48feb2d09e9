/*
 * Lays out ten numbered group cells as a grid of fixed square cells. The ten indices are chunked
 * into rows of the column count. Leftover horizontal width is spread evenly between the columns.
 * The plan holds the whole grid's bounds and each group's bounds in index order.
 */
package calvavo.ui.layout

import kotlin.ranges.coerceAtLeast

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription

data class NumberedGroupGrid(
    val columns: Int,
    val width: Float,
    val cellSize: Float
) {
    fun arrange(rowGap: Float): NumberedGroupPlan {
        // The leftover width is split over columns minus one gaps. The coercion to at least one
        // stops a single column from dividing by zero. For example, width 400 with 5 columns of 60
        // gives a gap of 25.
        val gap = (width - columns * cellSize) / (columns - 1).coerceAtLeast(1)
        val style = UiNodeStyle(
            minWidth = cellSize,
            preferredWidth = cellSize,
            maxWidth = cellSize,
            preferredHeight = cellSize,
            maxHeight = cellSize
        )
        // With 5 columns the cells form two rows of five. With 10 they form one row. Column counts
        // that do not divide ten leave a shorter last row.
        val description = UiTreeDescription(
            0L,
            UiNodes.column("numberedGroups", (0 until 10).chunked(columns).mapIndexed { row, indices ->
                UiNodes.row("row$row", indices.map { index ->
                    UiNodes.external(
                        key = "group$index",
                        bindingId = "group$index",
                        contentRevision = 0L,
                        mode = UiContentMode.PREPARED,
                        style = style
                    )
                }, UiNodeStyle(gap = gap))
            }, UiNodeStyle(gap = rowGap))
        )
        val demand = UiGeometryCompilation.demand(description)
        demand.measure(width)
        // Arranging at the grid's own width keeps the computed gaps exact.
        demand.arrange(0f, 0f, width)
        return NumberedGroupPlan(
            demand.bounds("numberedGroups"),
            (0 until 10).map { index -> demand.bounds("group$index") }
        )
    }
}
