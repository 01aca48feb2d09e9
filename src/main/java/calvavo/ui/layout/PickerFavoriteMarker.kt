/*
 * Places a vertically centred marker strip inside a picker item and clips a rect to a viewport.
 */
package calvavo.ui.layout

import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry

object PickerFavoriteMarker {
    // Vertically centred marker strip, kept within the item's horizontal extent.
    fun mark(
        item: LayoutRect,
        inset: Float,
        width: Float,
        heightRatio: Float,
    ): LayoutRect {
        // An inset past the item's width pins the left edge to the item's right edge. With x = 10,
        // width = 20 and inset 25, the left edge is 30.
        val measuredLeft = (item.x + inset).coerceIn(item.x, item.x + item.width)
        // In that case the right edge is also 30, so the width comes out as zero.
        val measuredRight = (measuredLeft + width).coerceAtMost(item.x + item.width)
        // A ratio outside 0 to 1 is clamped, so the strip never exceeds the item's height.
        val measuredHeight = item.height * heightRatio.coerceIn(0f, 1f)
        return LayoutRect(
            x = measuredLeft,
            y = item.y + (item.height - measuredHeight) / 2f,
            width = measuredRight - measuredLeft,
            height = measuredHeight,
        )
    }

    fun clipped(rect: LayoutRect, viewport: LayoutRect): LayoutRect? =
        RectGeometry.intersection(rect, viewport)
}
