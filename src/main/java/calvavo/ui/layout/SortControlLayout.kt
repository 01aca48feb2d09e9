/*
 * Computes the rectangles of a sort control: a row with a fixed-width direction cell followed by a
 * label cell that grows to fill the rest. It describes this as a UiNode tree and measures it with
 * UiGeometryCompilation.measureBounds. measure lays out one control and shifts its cells by x and
 * y. menu stacks count such rows in a column and returns the column bounds plus each row's cells.
 * describe builds rows whose cell ids are derived from the row key, and cells reads bounds back by
 * those same ids, so the two naming schemes must stay in step.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect

object SortControlLayout {
    data class Cells(val direction: LayoutRect, val label: LayoutRect)
    data class Menu(val bounds: LayoutRect, val rows: List<Cells>)

    /**
     * prefixWidth defaults to height, which makes the direction cell square unless half the width
     * is smaller.
     */
    fun measure(
        width: Float,
        height: Float,
        x: Float = 0f,
        y: Float = 0f,
        prefixWidth: Float = height,
    ): Cells = cells(UiGeometryCompilation.measureBounds(
        UiTreeDescription(0L, describe("sort-control", width, height, prefixWidth)),
        width,
        height,
    ), "sort-control", x, y)

    fun menu(
        width: Float,
        height: Float,
        count: Int,
        prefixWidth: Float = height,
    ): Menu {
        /**
         * An empty menu is rejected with IllegalArgumentException.
         */
        require(count > 0)
        /**
         * The column is measured at height*count so every fixed-height row fits.
         */
        val tree = UiGeometryCompilation.measureBounds(
            UiTreeDescription(0L, UiNodes.column("sort-menu", List(count) {
                describe("sort-$it", width, height, prefixWidth)
            })),
            width,
            height * count,
        )
        val bounds = tree.root.bounds
        return Menu(
            LayoutRect(bounds.x, bounds.y, bounds.width, bounds.height),
            List(count) { cells(tree, "sort-$it") },
        )
    }

    private fun describe(
        key: String,
        width: Float,
        height: Float,
        prefixWidth: Float,
    ): UiNode {
        // Takes the larger of height and prefix, capped at half the width. Width 100, height 30
        // and prefix 20 give 30; at width 40 the cap gives 20.
        val directionWidth = minOf(maxOf(height, prefixWidth), width / 2f)
        return UiNodes.row(
            key,
            listOf(
                fixedCell(
                    "$key.direction",
                    height,
                    UiNodeStyle(minWidth = directionWidth, preferredWidth = directionWidth, maxWidth = directionWidth),
                ),
                fixedCell("$key.label", height, UiNodeStyle(grow = 1f)),
            ),
            UiNodeStyle(minHeight = height, preferredHeight = height, maxHeight = height),
        )
    }

    private fun fixedCell(
        id: String,
        height: Float,
        style: UiNodeStyle,
    ): UiNode {
        val fixed = style.copy(
            minHeight = height,
            preferredHeight = height,
            maxHeight = height,
        )
        // A zero-height cell becomes a spacer rather than an external node, but it keeps the same
        // id, so cells can still look it up.
        return if (height == 0f) {
            UiNodes.spacer(id, fixed)
        } else {
            UiNodes.external(id, id, 0L, UiContentMode.PREPARED, fixed)
        }
    }

    private fun cells(
        tree: UiTreePlan,
        key: String,
        x: Float = 0f,
        y: Float = 0f,
    ): Cells {
        fun cell(id: String): LayoutRect {
            // Throws IllegalStateException if the id is not in the measured tree.
            val bounds = checkNotNull(tree.boundsInRoot(id))
            return LayoutRect(x + bounds.x, y + bounds.y, bounds.width, bounds.height)
        }
        return Cells(cell("$key.direction"), cell("$key.label"))
    }
}
