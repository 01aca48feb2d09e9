/*
 * Splits a toolbar rectangle into a text input and a clear button. It builds a row tree, measures
 * it to the given size with UiGeometryCompilation, and moves each child's root-relative bounds by
 * the rectangle's origin. Both children are fixed to the full height. The input has flexGrow 1,
 * and the clear button's width is its label width plus the height.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect

object SearchToolbarLayout {
    data class Plan(val input: LayoutRect, val clear: LayoutRect)

    fun measure(bounds: LayoutRect, clearLabelWidth: Float, gap: Float): Plan {
        require(
            listOf(bounds.width, bounds.height, clearLabelWidth, gap).all { it.isFinite() } &&
                bounds.height > 0f &&
                clearLabelWidth >= 0f &&
                gap >= 0f,
        )
        /**
         * Pads the label by the toolbar height; a label of 40 at height 24 gives a button 64 wide.
         */
        val clearWidth = clearLabelWidth + bounds.height
        /**
         * Leaves room of at least one height for the input after the button and the gap; width
         * 300, height 24, label 40 and gap 8 need 96.
         */
        require(bounds.width >= clearWidth + gap + bounds.height) { "search_toolbar_width_unavailable" }
        val tree = UiTreeDescription(
            0L,
            UiNodes.row(
                key = "search-toolbar",
                style = UiNodeStyle(gap = gap),
                children = listOf(
                    UiNodes.external(
                        key = "input",
                        bindingId = "input",
                        contentRevision = 0,
                        mode = UiContentMode.PREPARED,
                        style = UiNodeStyle(
                            minHeight = bounds.height,
                            preferredHeight = bounds.height,
                            maxHeight = bounds.height,
                            grow = 1f,
                        ),
                    ),
                    UiNodes.external(
                        key = "clear",
                        bindingId = "clear",
                        contentRevision = 0,
                        mode = UiContentMode.PREPARED,
                        style = UiNodeStyle(
                            preferredWidth = clearWidth,
                            maxWidth = clearWidth,
                            minHeight = bounds.height,
                            preferredHeight = bounds.height,
                            maxHeight = bounds.height,
                        ),
                    ),
                ),
            ),
        )
        val plan = UiGeometryCompilation.measureBounds(tree, bounds.width, bounds.height)
        /**
         * Converts root-relative bounds into the caller's coordinates; a key with no bounds throws
         * IllegalStateException.
         */
        fun rect(key: String): LayoutRect {
            val local = checkNotNull(plan.boundsInRoot(key))
            return LayoutRect(bounds.x + local.x, bounds.y + local.y, local.width, local.height)
        }
        return Plan(rect("input"), rect("clear"))
    }
}
