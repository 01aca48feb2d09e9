/*
 * Splits a catalog cell into three side-by-side rectangles by describing a one-row UI tree and
 * measuring it. The icon is a square as wide as the cell is tall, the deployment column has a
 * fixed width, and the text column grows to take what is left after padding and gaps. Results are
 * turned into cell coordinates and returned in the fixed order icon, text, deployment.
 */
package calvavo.features.targettest

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiEdges
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.UiGeometryCompilation

internal object TargetTestShipItemLayout {
    fun measure(cell: LayoutRect, gap: Float, deploymentWidth: Float): List<LayoutRect> {
        fun leaf(key: String, style: UiNodeStyle): UiNode {
            // Every leaf is pinned to exactly the cell height.
            val demand = style.copy(minHeight = cell.height, maxHeight = cell.height)
            // A zero-height cell uses spacers instead of external elements, and they keep the same
            // keys so the lookup below still finds them.
            return if (cell.height == 0f) UiNodes.spacer(key, demand)
            else UiNodes.external(
                key = key,
                bindingId = key,
                contentRevision = 0L,
                mode = UiContentMode.PREPARED,
                style = demand,
            )
        }
        // For example, with a width of 300, a height of 40 and a deployment width of 60, the icon
        // takes 40 and the text takes 200 minus the padding and the two gaps.
        val tree = UiGeometryCompilation.measureBounds(
            UiTreeDescription(
                0L,
                UiNodes.row(
                    key = "ship-item",
                    children = listOf(
                        leaf("icon", UiNodeStyle(minWidth = cell.height, maxWidth = cell.height)),
                        leaf("text", UiNodeStyle(grow = 1f)),
                        leaf("deployment", UiNodeStyle(minWidth = deploymentWidth, maxWidth = deploymentWidth)),
                    ),
                    style = UiNodeStyle(
                        padding = UiEdges(gap, 0f, gap, 0f),
                        gap = gap,
                    ),
                ),
            ),
            width = cell.width,
            height = cell.height,
        )
        return listOf("icon", "text", "deployment").map { key ->
            val bounds = checkNotNull(tree.boundsInRoot(key))
            LayoutRect(
                x = cell.x + bounds.x,
                y = cell.y + bounds.y,
                width = bounds.width,
                height = bounds.height,
            )
        }
    }
}
