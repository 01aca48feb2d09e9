/*
 * Derives the vertical rhythm and cell placement of the picker's result area. bodyTop and
 * headerHeight give where the results start and how tall the header row is, from the toolbar
 * bounds and the responsive metrics. headerCells lays out an optional fixed leading cell plus
 * count and sort cells as a row tree, measures it within the header and translates the cells into
 * header coordinates. labelTop centres a label vertically, and emptyExplanation insets an
 * explanation box inside the list rect.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect

internal object PickerResultRhythm {
    /**
     * The gap below the toolbar is the larger of the gutter and the result column gap.
     */
    fun bodyTop(
        toolbar: PickerToolbarGeometry,
        metrics: ResponsiveMetrics
    ): Float = toolbar.bounds.y + toolbar.bounds.height +
        maxOf(metrics.gutter, LayoutDefinitions.resultColumnGap)

    fun headerHeight(metrics: ResponsiveMetrics): Float = metrics.rowHeight

    fun headerCells(
        header: LayoutRect,
        gap: Float,
        leadingWidth: Float = 0f
    ): HeaderCells {
        // NaN, infinite or negative widths throw; zero means no leading cell.
        require(leadingWidth.isFinite() && leadingWidth >= 0f)
        val requested = buildList {
            if (leadingWidth > 0f) {
                // Equal minimum, preferred and maximum widths pin the leading cell, while count
                // and sort both flex to share the rest.
                add(
                    UiNodes.external(
                        key = "leading",
                        bindingId = "leading",
                        0L,
                        mode = UiContentMode.PREPARED,
                        style = UiNodeStyle(
                            minWidth = leadingWidth,
                            preferredWidth = leadingWidth,
                            maxWidth = leadingWidth,
                            preferredHeight = header.height
                        )
                    )
                )
            }
            add(
                UiNodes.external(
                    key = "count",
                    bindingId = "count",
                    0L,
                    mode = UiContentMode.PREPARED,
                    style = UiNodeStyle(preferredHeight = header.height, grow = 1f)
                )
            )
            add(
                UiNodes.external(
                    key = "sort",
                    bindingId = "sort",
                    0L,
                    mode = UiContentMode.PREPARED,
                    style = UiNodeStyle(preferredHeight = header.height, grow = 1f)
                )
            )
        }
        val description = UiTreeDescription(
            0L,
            root = UiNodes.row(
                key = "result.header",
                children = requested,
                style = UiNodeStyle(gap = gap)
            )
        )
        // Cells are measured within the header's own width and height.
        val plan = UiGeometryCompilation.measureBounds(
            description,
            width = header.width,
            height = header.height
        )
        // Root-relative bounds are offset by the header origin; a key that is not in the plan
        // throws.
        fun cell(key: String): LayoutRect {
            val rect = checkNotNull(plan.boundsInRoot(key))
            return LayoutRect(header.x + rect.x, header.y + rect.y, rect.width, rect.height)
        }
        val count = cell("count")
        val sort = cell("sort")
        // The leading cell is looked up only when it was requested, matching the condition that
        // built it.
        val leading = if (leadingWidth > 0f) cell("leading") else null
        return HeaderCells(count = count, sort = sort, leading = leading)
    }

    /**
     * Header y 100 and height 32 with a label of 20 give 100 + 6 = 106; a label taller than the
     * header clamps to header.y.
     */
    fun labelTop(header: LayoutRect, labelHeight: Float): Float =
        header.y + ((header.height - labelHeight) / 2f).coerceAtLeast(0f)

    /**
     * The horizontal inset is applied on both sides and the top inset above, with none below; the
     * content offset is relative to the list, so it is shifted by the list origin.
     */
    fun emptyExplanation(list: LayoutRect): LayoutRect {
        val measured = ContentBox.measure(
            list.width,
            list.height,
            LayoutInsets(
                LayoutDefinitions.emptyResultHorizontalInset,
                LayoutDefinitions.emptyResultTopInset,
                LayoutDefinitions.emptyResultHorizontalInset,
                0f
            )
        )
        val content = measured.content
        return content.copy(x = list.x + content.x, y = list.y + content.y)
    }

    data class HeaderCells(
        val count: LayoutRect,
        val sort: LayoutRect,
        val leading: LayoutRect? = null
    )
}
