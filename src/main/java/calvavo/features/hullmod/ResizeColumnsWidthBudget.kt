/*
 * Returns a step that turns a new table width into column widths, allocated from the remaining
 * content width and stored in the shared ref.
 */
package calvavo.features.hullmod

import kotlin.jvm.internal.Ref

fun ResizeColumnsWidthBudget(originalRowSpan: Float, originalTableWidth: Float, columnGap: Float, layout: HullModColumnProfile, widths: Ref.ObjectRef<FloatArray>): (Float) -> Unit {
    return { newTableWidth ->
        // The row span shrinks or grows by the same amount as the table width.
        val rowSpan = originalRowSpan - (originalTableWidth - newTableWidth)
        val contentWidth = HullModTableColumns.contentWidth(rowSpan, columnGap, layout.minimums.size)
        // Throws unless the content width is finite and strictly exceeds the summed column
        // minimums.
        check(contentWidth.isFinite() && contentWidth > layout.minimums.sum()) { "hullmod_column_budget_unavailable" }
        widths.element = HullModTableColumns.allocate(contentWidth, layout)
    }
}
