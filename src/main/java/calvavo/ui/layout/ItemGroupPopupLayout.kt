/*
 * Lays out a popup made of a heading, a grid of ten group cells and an optional priority control,
 * each exactly rowHeight tall. These sit in a padded column followed by a spacer that grows.
 * measure checks its inputs, picks a column count from the width, and measures the tree against
 * width and availableHeight. It rejects a popup taller than the available height and gathers every
 * keyed rectangle into a Plan.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiEdges
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect

internal object ItemGroupPopupLayout {
    /**
     * Rectangles are relative to the root. cells always holds ten entries, in order group-0 to
     * group-9, and priority is null unless withPriority was set.
     */
    data class Plan(
        val bounds: LayoutRect,
        val heading: LayoutRect,
        val cells: List<LayoutRect>,
        val priority: LayoutRect?
    )

    fun measure(
        width: Float,
        availableHeight: Float,
        rowHeight: Float,
        gap: Float,
        minimumCell: Float,
        withPriority: Boolean
    ): Plan {
        require(listOf(width, availableHeight, rowHeight,
            gap, minimumCell).all { it.isFinite() })
        require(width > 0f && rowHeight > 0f &&
            gap >= 0f && minimumCell > 0f)
        /**
         * Width 400, gap 8 and minimumCell 90 give 392 / 98 = 4 columns. The result is clamped to
         * 1..5, so a negative quotient, when gap exceeds width, becomes 1.
         */
        val columns = ((width - gap) / (minimumCell + gap))
            .toInt().coerceIn(1, 5)
        /**
         * The width must fit one minimum cell with a gap on each side. This check runs after the
         * column count is set, and that count is never below 1.
         */
        require(width >= minimumCell + gap * 2f)
        val description = UiTreeDescription(
            revision = 0L,
            root = UiNodes.column(
                key = "group-popup-budget",
                children = listOf(
                    UiNodes.column(
                        key = "group-popup",
                        children = listOf(
                            measureControl(rowHeight, "heading"),
                            UiNodes.grid(
                                key = "groups",
                                columns = columns,
                                children = List(10) {
                                    // These group-N keys must match the ones read back when
                                    // building the Plan's cells.
                                    measureControl(rowHeight, "group-$it")
                                },
                                style = UiNodeStyle(gap = gap)
                            )
                        ) + (if (withPriority) listOf(
                            measureControl(rowHeight, "priority")
                        ) else emptyList()),
                        style = UiNodeStyle(
                            gap = gap,
                            padding = UiEdges.all(gap)
                        )
                    ),
                    UiNodes.spacer(
                        key = "group-popup-unused",
                        style = UiNodeStyle(grow = 1f)
                    )
                )
            )
        )
        val tree = UiGeometryCompilation.measureBounds(
            description, width, availableHeight
        )
        /**
         * Reads a key's bounds from the measured tree and throws IllegalStateException if the key
         * is missing.
         */
        fun rect(key: String): LayoutRect {
            val value = checkNotNull(tree.boundsInRoot(key))
            return LayoutRect(
                value.x, value.y, value.width, value.height
            )
        }
        val bounds = rect("group-popup")
        /**
         * Only the popup column is checked against availableHeight, not the trailing spacer. If it
         * is too tall, the call throws with this message.
         */
        require(bounds.height <= availableHeight) {
            "item_group_popup_budget_unavailable"
        }
        return Plan(
            bounds = bounds,
            heading = rect("heading"),
            cells = List(10) {
                rect("group-$it")
            },
            priority = if (withPriority) rect("priority") else null
        )
    }

    /**
     * The minimum, preferred and maximum heights are all the same, which pins each control to
     * exactly this height.
     */
    private fun measureControl(height: Float, key: String) =
        UiNodes.external(
            key = key,
            bindingId = key,
            contentRevision = 0L,
            mode = UiContentMode.PREPARED,
            style = UiNodeStyle(
                minHeight = height,
                preferredHeight = height,
                maxHeight = height
            )
        )
}
