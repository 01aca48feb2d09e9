/*
 * Maps available width to a child width: edge-to-edge mode caps it at a fixed width, otherwise
 * SidebarLayout constrains the configured width.
 */
package calvavo.features.hullmod

import calvavo.ui.layout.SidebarLayout

internal class SidebarWidthConstraint(
    private val edgeToEdge: Boolean,
    private val edgeToEdgeWidth: Float,
    private val width: Float
) : (Float) -> Float {
    override fun invoke(available: Float): Float = if (edgeToEdge) {
        // For example, available 300 with edgeToEdgeWidth 250 gives 250.
        minOf(available, edgeToEdgeWidth)
    } else {
        SidebarLayout.constrainChildWidth(width, available)
    }
}
