/*
 * Clips a rectangle to an optional inherited clip and chooses the clip its descendants receive,
 * and hit tests points against the visible part only.
 */
package calvavo.ui.layout

import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry

/** Hit testing and scissor ownership derived from one painted rectangle and its parent chain. */
data class LayoutVisibility(val visibleBounds: LayoutRect, val descendantClip: LayoutRect?) {
    /**
     * A zero-size result, such as the one a disjoint clip produces, never hits, even at its
     * origin.
     */
    fun hit(x: Float, y: Float): Boolean = visibleBounds.width > 0f && visibleBounds.height > 0f &&
        RectGeometry.contains(visibleBounds, x, y)

    companion object {
        fun resolve(
            bounds: LayoutRect,
            overflow: LayoutOverflow,
            inheritedClip: LayoutRect? = null,
        ): LayoutVisibility {
            require(RectGeometry.valid(bounds) && (inheritedClip == null || RectGeometry.valid(inheritedClip)))
            // Disjoint from the inherited clip: keep the origin but show nothing.
            val visible = if (inheritedClip == null) bounds.copy() else
                RectGeometry.intersection(bounds, inheritedClip) ?: LayoutRect(bounds.x, bounds.y, 0f, 0f)
            // Visible passes the inherited clip, or null, straight through; otherwise descendants
            // are clipped to this node's visible part, e.g. bounds 0,0,100,100 under clip
            // 50,50,100,100 give 50,50,50,50.
            val ownClip = if (overflow == LayoutOverflow.Visible) inheritedClip?.copy() else visible.copy()
            return LayoutVisibility(visible, ownClip)
        }
    }
}
