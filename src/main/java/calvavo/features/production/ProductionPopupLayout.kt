/*
 * Plans how a production popup is widened. available clips the parent to the screen and insets it
 * by padding. measure checks that the popup fits there, caps the extra width by the spare room and
 * centres the result. browser widens a browser rect by that growth. arrange turns a rect into
 * offsets relative to its parent.
 */
package calvavo.features.production

import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry

object ProductionPopupLayout {
    data class Plan(val width: Float, val x: Float, val growth: Float)

    data class Placement(
        val width: Float,
        val height: Float,
        val left: Float,
        val top: Float
    )

    fun available(parent: LayoutRect, screen: LayoutRect, padding: Float): LayoutRect? =
        RectGeometry.intersection(parent, screen)?.let { visible -> RectGeometry.inset(visible, padding) }

    fun measure(
        popup: LayoutRect,
        available: LayoutRect,
        growth: Float
    ): Plan? {
        val finite = listOf(
            popup.x,
            popup.y,
            popup.width,
            popup.height,
            available.x,
            available.y,
            available.width,
            available.height,
            growth
        ).all { it.isFinite() }
        // Rejects non-finite input, an empty popup, negative growth, or a popup taller than the
        // available area.
        if (!finite || popup.width <= 0f || popup.height <= 0f || growth < 0f || popup.height > available.height) {
            return null
        }
        // Growth is capped by the spare horizontal room. For available width 300, popup width 200
        // and growth 150, usable is 100, width is 300 and x equals available.x.
        val usable = minOf(growth, available.width - popup.width)
        if (usable < 0f)
            return null
        val width = popup.width + usable
        // The popup must lie vertically inside the available area, or there is no plan.
        if (popup.y < available.y || popup.y + popup.height > available.y + available.height) return null
        return Plan(width, available.x + (available.width - width) / 2f, usable)
    }

    fun browser(owner: LayoutRect, browser: LayoutRect, growth: Float): LayoutRect {
        // Top is the larger of the two y values, and the height runs from there to the owner's
        // bottom edge.
        val top = maxOf(owner.y, browser.y)
        return browser.copy(
            width = browser.width + growth,
            height = owner.y + owner.height - top,
            y = top
        )
    }

    fun arrange(after: LayoutRect, afterParent: LayoutRect): Placement {
        val localY = after.y - afterParent.y
        return Placement(
            width = after.width,
            height = after.height,
            left = after.x - afterParent.x,
            top = topOffset(afterParent.height, after.height, localY)
        )
    }

    /**
     * For a parent of height 100, a child of height 20 and localBottom 10, the result is 70.
     */
    fun topOffset(parentHeight: Float, childHeight: Float, localBottom: Float): Float =
        parentHeight - localBottom - childHeight
}
