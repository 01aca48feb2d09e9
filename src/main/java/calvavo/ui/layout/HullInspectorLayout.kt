/*
 * Finds where the hull inspector panel sits inside a padded row. measure checks the inputs and
 * builds a one-off UI tree: an inspector node with fixed minimums, followed by a spacer that grows
 * to take the rest. UiGeometryCompilation measures that tree against the given width and height.
 * The inspector's bounds relative to the root come back as a LayoutRect.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiEdges
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect

internal object HullInspectorLayout {
    fun measure(
        width: Float,
        height: Float,
        padding: Float
    ): LayoutRect {
        // All three inputs must be finite and not negative, otherwise require throws
        // IllegalArgumentException.
        require(listOf(width, height, padding).all {
            it.isFinite() && it >= 0f
        })
        val inner = width - padding * 2f
        // The padded interior must hold at least 480 by 240, the node's minimum size. For example,
        // width 1000 with padding 20 leaves an inner width of 960.
        require(inner >= 480f && height - padding * 2f >= 240f) {
            "inspector_budget_unavailable"
        }
        // The preferred width is 52% of the full width, capped at the inner width. A width of 1000
        // gives 520.
        val description = UiTreeDescription(
            revision = 0L,
            root = UiNodes.row(
                key = "hull-inspector-budget",
                children = listOf(
                    UiNodes.external(
                        key = "hull-inspector",
                        bindingId = "hull-inspector",
                        contentRevision = 0L,
                        mode = UiContentMode.PREPARED,
                        style = UiNodeStyle(
                            preferredWidth = (width * 0.52f).coerceAtMost(inner),
                            minWidth = 480f,
                            maxWidth = inner,
                            preferredHeight = 240f,
                            minHeight = 240f
                        )
                    ),
                    UiNodes.spacer(
                        key = "workspace-remainder",
                        style = UiNodeStyle(grow = 1f)
                    )
                ),
                style = UiNodeStyle(
                    padding = UiEdges.all(padding)
                )
            )
        )
        // Throws IllegalStateException if the measured tree has no bounds for the "hull-inspector"
        // key.
        return checkNotNull(
            UiGeometryCompilation.measureBounds(
                description, width, height
            ).boundsInRoot("hull-inspector")
        ).let {
            LayoutRect(it.x, it.y, it.width, it.height)
        }
    }
}
