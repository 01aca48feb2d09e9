/*
 * Compiles a detail page sized to the given width and height as a layers node. It holds a padded
 * body lane and, optionally, a close-button row. The public constants name the two external slots,
 * body and close, in the returned compilation, and each constant is passed as both of the first
 * two arguments to its external node.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiEdges
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription

object DetailPageLayout {
    const val CLOSE: String = "hull-detail-close"
    const val BODY: String = "hull-detail-body"

    fun compile(
        width: Float,
        height: Float,
        metrics: ResponsiveMetrics,
        includeClose: Boolean = true,
    ): UiGeometryCompilation {
        // The lane is pinned to the full page height, and the inset pads by contentPadding on
        // every side; both the inset and the external body grow, so the body takes the space left
        // inside the padding.
        val body = UiNodes.column(
            key = "hull-detail-lane",
            children = listOf(
                UiNodes.padding(
                    key = "hull-detail-inset",
                    child = UiNodes.external(BODY, BODY, 0L, UiContentMode.PREPARED, UiNodeStyle(grow = 1f)),
                    edges = UiEdges.all(metrics.contentPadding),
                    style = UiNodeStyle(grow = 1f),
                ),
            ),
            style = UiNodeStyle(
                preferredHeight = height,
                maxHeight = height,
            ),
        )
        // The row is fixed at one rowHeight tall, and its growing spacer pushes the square close
        // slot, rowHeight on each side, to the row's trailing end.
        val actions = UiNodes.row(
            key = "hull-detail-actions",
            children = listOf(
                UiNodes.spacer("hull-detail-actions-space", UiNodeStyle(grow = 1f)),
                UiNodes.external(
                    CLOSE,
                    CLOSE,
                    0L,
                    UiContentMode.PREPARED,
                    UiNodeStyle(
                        minWidth = metrics.rowHeight,
                        preferredWidth = metrics.rowHeight,
                        maxWidth = metrics.rowHeight,
                        minHeight = metrics.rowHeight,
                        preferredHeight = metrics.rowHeight,
                        maxHeight = metrics.rowHeight,
                    ),
                ),
            ),
            style = UiNodeStyle(
                preferredHeight = metrics.rowHeight,
                maxHeight = metrics.rowHeight,
            ),
        )
        // The tree is measured against a budget that starts at the origin and spans the full page
        // size.
        return UiGeometryCompilation.compile(
            UiTreeDescription(
                0L,
                UiNodes.layers(
                    key = "hull-detail-page",
                    children = buildList {
                        add(body)
                        // With includeClose false, the layers node holds only the body, so no
                        // close slot exists in the result.
                        if (includeClose) add(actions)
                    },
                ),
            ),
            UiBudget(0f, 0f, width, height),
        )
    }
}
