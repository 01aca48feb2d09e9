/*
 * Splits a title bar into a title area and a fixed-width action area by measuring a two-spacer
 * row, then returns both areas' bounds in root coordinates.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect

object DetailTitleLayout {
    fun measure(
        width: Float,
        height: Float,
        actionWidth: Float,
        gap: Float,
    ): Pair<LayoutRect, LayoutRect> {
        // The title spacer grows while the action spacer is capped at actionWidth, so the title
        // takes the rest; for example, width 300, action 40 and gap 8 leave 252.
        val description = UiTreeDescription(
            0L,
            UiNodes.row(
                key = "detail-title-action",
                children = listOf(
                    UiNodes.spacer("title", UiNodeStyle(preferredHeight = height, grow = 1f)),
                    UiNodes.spacer("action", UiNodeStyle(preferredWidth = actionWidth, maxWidth = actionWidth, preferredHeight = height)),
                ),
                style = UiNodeStyle(gap = gap),
            ),
        )
        val plan = UiGeometryCompilation.measureBounds(description, width, height)
        fun rootBounds(key: String): LayoutRect {
            // Both keys are declared in the tree above, so a missing one throws instead of
            // returning partial geometry.
            val bounds = plan.boundsInRoot(key) ?: error("Required value was null.")
            return LayoutRect(bounds.x, bounds.y, bounds.width, bounds.height)
        }
        return Pair(rootBounds("title"), rootBounds("action"))
    }
}
