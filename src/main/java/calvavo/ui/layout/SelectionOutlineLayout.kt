/*
 * Geometry of a selection outline around a button (SelectionOutline draws it): the four edge
 * strips of the outline, laid inside the bounds, and an optional fill inset from the bounds.
 * Declared nowhere in the first commit; written from its caller, SelectionOutline.
 */
package calvavo.ui.layout

import calvavo.geometry.LayoutRect

internal object SelectionOutlineLayout {
    /** fill is null unless requested; outline holds bottom, top, left and right strips. */
    data class Layers(val fill: LayoutRect?, val outline: List<LayoutRect>)

    /**
     * bounds are in screen coordinates (x = left, y = bottom). The border is at most half the
     * shorter side, so opposite strips never overlap; a border of 0 or less gives no outline, and
     * a fill whose inset leaves no area is dropped.
     */
    fun layers(bounds: LayoutRect, borderWidth: Float, innerInset: Float, includeFill: Boolean): Layers {
        if (bounds.width <= 0f || bounds.height <= 0f) return Layers(null, emptyList())
        val border = minOf(borderWidth, bounds.width / 2f, bounds.height / 2f)
        val outline = if (border <= 0f) emptyList() else listOf(
            LayoutRect(bounds.x, bounds.y, bounds.width, border),
            LayoutRect(bounds.x, bounds.y + bounds.height - border, bounds.width, border),
            LayoutRect(bounds.x, bounds.y + border, border, bounds.height - border * 2f),
            LayoutRect(bounds.x + bounds.width - border, bounds.y + border, border, bounds.height - border * 2f),
        )
        val fill = if (!includeFill) null else LayoutRect(
            bounds.x + innerInset,
            bounds.y + innerInset,
            bounds.width - innerInset * 2f,
            bounds.height - innerInset * 2f,
        ).takeIf { it.width > 0f && it.height > 0f }
        return Layers(fill, outline)
    }
}
