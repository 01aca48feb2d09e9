/*
 * Builds an arrow centred in a rectangle from a thin shaft rectangle and a three-point head; the
 * shaft always lies on the opposite side of the head's base line from its tip.
 */
package calvavo.ui.layout

import calvavo.geometry.LayoutRect

object ControlArrowLayout {
    data class Shape(val shaft: LayoutRect, val head: List<Pair<Float, Float>>)

    fun measure(bounds: LayoutRect, up: Boolean): Shape {
        /**
         * Size is half the shorter side, floored at zero; for example, 40x20 bounds give size 10,
         * half 5, thickness 2.5 and a tip 5 from the centre.
         */
        val size = minOf(bounds.width, bounds.height).coerceAtLeast(0f) / 2f
        val x = bounds.x + bounds.width / 2f
        val y = bounds.y + bounds.height / 2f
        val half = size / 2f
        val thickness = size / 4f
        val direction = if (up) 1f else -1f
        return Shape(
            shaft = LayoutRect(x - thickness / 2f, y - if (up) half else 0f, thickness, half),
            head = listOf(
                Pair(x - half, y),
                Pair(x + half, y),
                Pair(x, y + direction * half),
            ),
        )
    }
}
