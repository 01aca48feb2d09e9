/*
 * Builds a grid of equally tall cells as a geometry demand and, after layout, reads back each
 * cell's rectangle in key order.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect

class UiGridGeometry(
    root: UiNode,
    private val keys: List<String>
) {
    /**
     * Always compiled with revision 0.
     */
    val node = UiGeometryCompilation.demand(
        UiTreeDescription(0L, root)
    )

    /**
     * Valid only after the demand is arranged, because bounds checks the phase.
     */
    fun cells(x: Float = 0f, y: Float = 0f): List<LayoutRect> = keys.map { node.bounds(it, x, y) }

    companion object {
        fun create(
            id: String,
            count: Int,
            columns: Int,
            height: Float,
            gap: Float,
            style: UiNodeStyle = UiNodeStyle()
        ): UiGridGeometry {
            // Keys are the grid id plus an index; for example, id "g" with count 3 gives g-0, g-1
            // and g-2.
            val keys = (0 until count).map { "$id-$it" }
            val children = keys.map { key ->
                val childStyle = UiNodeStyle(minHeight = height)
                // Zero-height cells become spacers, and the rest become prepared External nodes
                // bound by their own key; both get minHeight equal to height.
                if (height == 0f) UiNodes.spacer(key, childStyle)
                else UiNodes.external(key, key, 0L, UiContentMode.PREPARED, childStyle)
            }
            // The gap overrides any gap in the caller's style.
            return UiGridGeometry(
                UiNodes.grid(id, columns, children, style.copy(gap = gap)),
                keys
            )
        }
    }
}
