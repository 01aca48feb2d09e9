/*
 * Describes the faction page as a layout tree: a padded column holding a fixed-height title, a
 * fixed-height search row, a content area that takes the remaining height, and a footer row. In
 * the footer, a growing spacer pushes a fixed-width close control to the right edge. Every named
 * slot is an external node filled with prepared content.
 */
package calvavo.ui.dialogs

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiEdges
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.ResponsiveMetrics

object FactionDialogView {
    fun description(metrics: ResponsiveMetrics, closeWidth: Float): UiTreeDescription =
        UiTreeDescription(
            0L,
            UiNodes.column(
                "faction-page",
                listOf(
                    contentNode("title", fixed(LayoutDefinitions.sectionHeadingHeight)),
                    contentNode("search", fixed(metrics.rowHeight)),
                    contentNode("content", UiNodeStyle(minHeight = 1f, grow = 1f)),
                    UiNodes.row(
                        "footer",
                        listOf(
                            UiNodes.spacer("footer-space", UiNodeStyle(grow = 1f)),
                            contentNode(
                                "close",
                                fixed(metrics.rowHeight).width(closeWidth, closeWidth, closeWidth)
                            )
                        ),
                        fixed(metrics.rowHeight)
                    )
                ),
                UiNodeStyle(
                    padding = UiEdges.all(metrics.contentPadding),
                    gap = metrics.contentGap
                )
            )
        )

    /**
     * The same string is passed as both the node key and the next argument, so each slot is named
     * by a single identifier.
     */
    private fun contentNode(key: String, style: UiNodeStyle) =
        UiNodes.external(key, key, 0L, mode = UiContentMode.PREPARED, style = style)

    /**
     * Equal min and max pin only the height. Width stays free unless it is set separately, as the
     * close slot does.
     */
    private fun fixed(height: Float): UiNodeStyle =
        UiNodeStyle(minHeight = height, maxHeight = height)
}
