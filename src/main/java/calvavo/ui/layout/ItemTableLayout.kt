/*
 * Gives the item table's header height and its column widths. columns builds a row with one spacer
 * per column, measures and arranges that row at the given width, then reads each spacer's width
 * back in column order.
 */
package calvavo.ui.layout

import calvavo.api.ui.ItemTable
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiRowSizing
import calvavo.api.ui.UiTreeDescription

internal object ItemTableLayout {
    fun headerHeight(table: ItemTable): Float =
        if (table.appearance.showHeader) {
            // A visible header is the shared section heading height plus 3. A hidden header has a
            // height of 0.
            LayoutDefinitions.sectionHeadingHeight + 3f
        } else 0f

    fun columns(value: ItemTable, width: Float): List<Float> {
        // The columns' minimum widths must fit in the width, with 0.001 of slack for float
        // rounding. For example, minimums of 100 and 200 need a width of at least 299.999.
        require(value.columns.sumOf {
            it.minimumWidth.toDouble()
        } <= width + 0.001f) {
            "table_column_budget_unavailable"
        }
        val description = UiTreeDescription(
            revision = 0L,
            root = UiNodes.row(
                key = "table-columns",
                children = value.columns.mapIndexed { index, column ->
                    UiNodes.spacer(
                        key = "column-$index",
                        style = UiNodeStyle(
                            minWidth = column.minimumWidth,
                            preferredWidth = column.preferredWidth,
                            grow = column.grow
                        )
                    )
                },
                sizing = UiRowSizing.PREFERRED
            )
        )
        // measure has to run before arrange, and both before any bounds are read. The widths are
        // passed to TableLayout.nativeColumns before they are returned.
        return UiGeometryCompilation.demand(description).let { plan ->
            plan.measure(width)
            plan.arrange(0f, 0f, width)
            value.columns.indices.map {
                plan.bounds("column-$it").width
            }.also { TableLayout.nativeColumns(it) }
        }
    }
}
