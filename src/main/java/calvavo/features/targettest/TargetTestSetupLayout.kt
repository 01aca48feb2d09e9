/*
 * Computes the rectangles of one target-test card by building a small layout tree, measuring and
 * arranging it, then reading back named bounds. The tree is a padded row holding a square image
 * leaf and a text column; the column holds a title leaf above a details row, where the body takes
 * the spare width and the values leaf has a fixed width. Measuring and arranging happen at the
 * origin, and every bound is shifted by the card's origin afterwards.
 */
package calvavo.features.targettest

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiEdges
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.UiGeometryCompilation

internal object TargetTestSetupLayout {
    fun card(
        rect: LayoutRect,
        selectionHeight: Float,
        withValues: Boolean = true,
    ): Map<String, LayoutRect> {
        val gap = TargetTestSpacing.contentGap
        // The image is as tall as the card minus the top and bottom padding, and its width is
        // pinned to the same value so it stays square. For example, height 60 and gap 8 give 44.
        val image = rect.height - gap * 2f
        // Padding, image and gap use height + gap horizontally, so the text column gets exactly
        // the rest. For example, width 300, height 60 and gap 8 give 232; the floor of 1 keeps a
        // very narrow card from producing a non-positive width.
        val textWidth = (rect.width - rect.height - gap).coerceAtLeast(1f)
        // Without values the leaf gets zero width, so the body's weight takes the whole details
        // row.
        val valuesWidth = if (withValues) LayoutDefinitions.sectionHeadingHeight * 5f else 0f
        val bodyHeight = TargetTestSpacing.cardBodyHeight
        // The title height is the selection height capped at one heading height; a zero selection
        // height turns the title into a spacer through cardLeaf.
        val nodes = listOf(
            cardLeaf("image", image, UiNodeStyle(minWidth = image, maxWidth = image)),
            UiNodes.column(
                "text",
                listOf(
                    cardLeaf("title", minOf(selectionHeight, LayoutDefinitions.sectionHeadingHeight)),
                    UiNodes.row(
                        "details",
                        listOf(
                            cardLeaf("body", bodyHeight, UiNodeStyle(grow = 1f)),
                            cardLeaf("values", bodyHeight, UiNodeStyle(minWidth = valuesWidth, maxWidth = valuesWidth)),
                        ),
                        UiNodeStyle(minHeight = bodyHeight, maxHeight = bodyHeight, gap = if (withValues) gap else 0f),
                    ),
                ),
                UiNodeStyle(preferredWidth = textWidth, maxWidth = textWidth, gap = gap),
            ),
        )
        val description = UiTreeDescription(
            0,
            UiNodes.row("target-item", nodes, UiNodeStyle(padding = UiEdges.all(gap), gap = gap)),
        )
        // The steps must run in order: measure fixes sizes for the card width, arrange places
        // nodes from the origin, and only then can bounds be read.
        val demand = UiGeometryCompilation.demand(description)
        demand.measure(rect.width)
        demand.arrange(0f, 0f, demand.rect.width)
        val names = listOf("image", "title", "body", "values")
        // Each leaf bound is translated by the card origin. "select" is the whole card rect, not a
        // laid-out node.
        return names.associateWith { demand.bounds(it, rect.x, rect.y) } +
                ("select" to rect.copy())
    }

    // A zero-height leaf only reserves space, so it becomes a spacer instead of external content.
    private fun cardLeaf(key: String, height: Float, style: UiNodeStyle = UiNodeStyle()) =
        style.copy(minHeight = height, maxHeight = height).let { demand ->
            if (height == 0f) UiNodes.spacer(key, demand) else UiNodes.external(
                key,
                key,
                0,
                UiContentMode.PREPARED,
                demand,
            )
        }
}
