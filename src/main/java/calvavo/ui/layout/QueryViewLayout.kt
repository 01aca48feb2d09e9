/*
 * Lays out a query bar and its results popup by building small row or column node trees, measuring
 * them with UiGeometryCompilation.measureBounds and reading each child's bounds back by key. row
 * splits the width between a growing editor and an optional fixed-width submit button. popup
 * decides whether the popup opens below or above the anchor inside the visible area, or returns
 * null when it cannot fit. Its content is then split into a flexible results area and a
 * fixed-height count strip.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiTreeDescription
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiNodes.column
import calvavo.api.ui.UiNodes.spacer
import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry

object QueryViewLayout {
    data class PopupContent(val results: UiBudget, val count: UiBudget)

    enum class Side {
        BELOW,
        ABOVE,
    }

    data class Popup(val bounds: LayoutRect, val side: Side, val content: PopupContent)

    fun row(
        width: Float,
        height: Float,
        buttonWidth: Float,
        inputMinimum: Float,
        gap: Float,
        showSubmitButton: Boolean = true,
    ): List<LayoutRect> {
        val children = buildList {
            add(spacer("editor", UiNodeStyle(minWidth = inputMinimum, preferredHeight = height, grow = 1f)))
            if (showSubmitButton) {
                add(spacer("submit", UiNodeStyle(minWidth = buttonWidth, preferredWidth = buttonWidth, maxWidth = buttonWidth, preferredHeight = height)))
            }
        }
        val description = UiNodes.row("query", children, UiNodeStyle(gap = gap))
        /**
         * Measures at exactly the given width and height, so the editor's flexGrow absorbs
         * whatever the gap and the fixed button leave over.
         */
        val plan = UiGeometryCompilation.measureBounds(UiTreeDescription(0L, description), width, height)
        return buildList {
            add("editor")
            if (showSubmitButton) add("submit")
        }.map { key ->
            val bounds = checkNotNull(plan.boundsInRoot(key))
            calvavo.geometry.LayoutRect(bounds.x, bounds.y, bounds.width, bounds.height)
        }
    }

    fun popup(
        anchor: LayoutRect,
        visible: LayoutRect,
        width: Float,
        desiredHeight: Float,
        minimumHeight: Float,
        gap: Float,
        previous: Side?,
        countHeight: Float,
    ): Popup? {
        require(RectGeometry.valid(anchor) && RectGeometry.valid(visible) &&
            listOf(width, desiredHeight, minimumHeight, gap, countHeight).all { it.isFinite() } &&
            width > 0f && desiredHeight > 0f && countHeight > 0f && minimumHeight > countHeight && gap >= 0f
        )
        // Checking the width here also keeps the clamp range on x non-empty, so coerceIn cannot
        // throw.
        if (visible.width < width || desiredHeight < minimumHeight) return null
        // Free space on each side of the anchor, after the gap, clipped to the visible area and
        // never negative.
        val below = (visible.y + visible.height - (anchor.y + anchor.height + gap)).coerceAtLeast(0f)
        val above = (anchor.y - gap - visible.y).coerceAtLeast(0f)
        // The previous side is kept while it still fits minimumHeight, so the popup does not flip
        // between sides. Example: visible y=0 h=500, anchor y=300 h=20, gap 4 gives below 176 and
        // above 296. With previous BELOW and minimum 80 it stays below at height 176. With no
        // previous side and desired 200, it opens above.
        val side = when {
            previous == Side.BELOW && below >= minimumHeight -> Side.BELOW
            previous == Side.ABOVE && above >= minimumHeight -> Side.ABOVE
            below >= desiredHeight -> Side.BELOW
            above >= desiredHeight -> Side.ABOVE
            below >= above -> Side.BELOW
            else -> Side.ABOVE
        }
        val available = if (side == Side.BELOW) below else above
        val height = minOf(desiredHeight, available)
        if (height < minimumHeight) return null
        // Shifts the popup horizontally so it stays wholly inside the visible area.
        val x = anchor.x.coerceIn(visible.x, visible.x + visible.width - width)
        val y = if (side == Side.BELOW) anchor.y + anchor.height + gap else anchor.y - gap - height
        return Popup(LayoutRect(x, y, width, height), side, content(width, height, countHeight))
    }

    private fun content(width: Float, height: Float, countHeight: Float): PopupContent {
        val tree = UiTreeDescription(0L, column("query-results", listOf(
            spacer("results", UiNodeStyle(preferredHeight = 0f, grow = 1f)),
            spacer("count", UiNodeStyle(minHeight = countHeight, preferredHeight = countHeight, maxHeight = countHeight)),
        )))
        val plan = UiGeometryCompilation.measureBounds(tree, width, height)
        fun budget(key: String): UiBudget {
            val value = checkNotNull(plan.boundsInRoot(key))
            return UiBudget(value.x, value.y, value.width, value.height)
        }
        return PopupContent(budget("results"), budget("count"))
    }
}
