/*
 * Computes the rects of one horizontal row of picker controls. It builds a row tree with one
 * prepared external node per cell, measures that tree at the size of bounds, then moves each
 * cell's root-relative box by the origin of bounds.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect

object PickerControlRow {
    data class Cell(
        val key: String,
        val minWidth: Float = 0f,
        val preferredWidth: Float = 0f,
        val maxWidth: Float = Float.POSITIVE_INFINITY,
        val grow: Float = 0f,
    )

    // Lays the cells out as one row inside bounds and returns each cell's rect in bounds' coordinate space.
    fun measure(bounds: LayoutRect, gap: Float, cells: List<Cell>): List<LayoutRect> {
        /**
         * Each cell is told to prefer the full height of bounds, and the row's gap sits between
         * neighbouring cells.
         */
        val tree = UiTreeDescription(
            0L,
            UiNodes.row(
                "picker.controls",
                cells.map { cell ->
                    UiNodes.external(cell.key, cell.key, 0L, UiContentMode.PREPARED, style = UiNodeStyle(
                        preferredWidth = cell.preferredWidth,
                        minWidth = cell.minWidth,
                        maxWidth = cell.maxWidth,
                        preferredHeight = bounds.height,
                        grow = cell.grow,
                    ))
                },
                style = UiNodeStyle(gap = gap),
            ),
        )
        val plan = UiGeometryCompilation.measureBounds(tree, bounds.width, bounds.height)
        return cells.map { cell ->
            val measured = checkNotNull(plan.boundsInRoot(cell.key))
            // Example: with bounds.x = 100 and a measured x of 30, the returned rect starts at
            // 130.
            LayoutRect(bounds.x + measured.x, bounds.y + measured.y, measured.width, measured.height)
        }
    }
}
