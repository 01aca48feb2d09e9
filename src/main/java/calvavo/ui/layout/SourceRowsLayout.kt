/*
 * Builds a column of count external leaves, each with a fixed height and keyed by prefix and
 * index. It compiles them against a budget exactly as tall as the rows and the gaps between them.
 * Callers look up rows by those keys in the returned compilation.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription

/**
 * Measures a column of fixed-height rows keyed `<prefix>.row.<index>`; returns null when
 * there are no rows.
 */
object SourceRowsLayout {
    fun measure(
        prefix: String,
        width: Float,
        count: Int,
        rowHeight: Float,
        gap: Float
    ): UiGeometryCompilation? {
        require(prefix.isNotBlank())
        // Invalid arguments throw IllegalArgumentException here, whereas an empty list is not an
        // error.
        require(width.isFinite() && width > 0f && count >= 0 &&
                rowHeight.isFinite() && rowHeight > 0f &&
                gap.isFinite() && gap >= 0f)
        // Zero rows return early, before (count - 1) * gap could make the budget height negative.
        if (count == 0) return null
        val rows = (0 until count).map { index ->
            val key = "$prefix.row.$index"
            UiNodes.external(
                key = key,
                bindingId = key,
                contentRevision = 0L,
                mode = UiContentMode.PREPARED,
                style = UiNodeStyle(
                    minHeight = rowHeight,
                    preferredHeight = rowHeight,
                    maxHeight = rowHeight
                )
            )
        }
        // The budget height for three rows of 20 with gap 4 is 60 + 8 = 68, with no trailing gap.
        return UiGeometryCompilation.compile(
            UiTreeDescription(
                0L,
                UiNodes.column(
                    key = "$prefix.rows",
                    children = rows,
                    style = UiNodeStyle(gap = gap)
                )
            ),
            UiBudget(0f, 0f, width, count * rowHeight + (count - 1) * gap)
        )
    }
}
