/*
 * Draws the highlight for a favorited picker row with immediate-mode GL rectangles, all limited to
 * the viewport. A translucent tint covers the visible part of the row, thin edge lines mark the
 * sides that are not cut off, and a marker rail sits on top with an outline behind it. Every color
 * is multiplied by alpha so the whole highlight fades together. The draw order is tint, edges,
 * outline, then rail, so each layer covers the one before it.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIComponentAPI
import java.awt.Color
import org.lwjgl.opengl.GL11
import calvavo.game.ui.NativeGeometry
import calvavo.game.ui.getBottom
import calvavo.game.ui.getHeight
import calvavo.game.ui.getLeft
import calvavo.game.ui.getTop
import calvavo.game.ui.getWidth
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.PickerFavoriteMarker
import calvavo.ui.style.UiPalette

internal object FavoriteItemHighlight {
    fun render(item: UIComponentAPI, viewport: UIComponentAPI, color: Color, alpha: Float, hovered: Boolean, scale: Float) {
        // When the item and viewport do not overlap, the intersection is null and nothing at all
        // is drawn.
        val row = NativeGeometry.intersection(item, viewport) ?: return
        val left = row.x
        val right = row.x + row.width
        val bottom = row.y
        val top = row.y + row.height
        // Hover only strengthens the row tint; the geometry stays the same.
        val tint =
            if (hovered) LayoutDefinitions.pickerFavoriteRowHoverTintAlpha
            else LayoutDefinitions.pickerFavoriteRowTintAlpha
        GL11.glColor4f(color.red / 255f, color.green / 255f, color.blue / 255f, alpha * tint)
        GL11.glRectf(left, bottom, right, top)

        // Edges are drawn only where the item is not cut off by the viewport.
        val edge = scale.coerceAtLeast(1f).coerceAtMost((top - bottom) / 2f)
        GL11.glColor4f(color.red / 255f, color.green / 255f, color.blue / 255f, alpha * LayoutDefinitions.pickerFavoriteRowEdgeAlpha)
        if (getBottom(item) >= getBottom(viewport)) GL11.glRectf(left, bottom, right, bottom + edge)
        if (getTop(item) <= getTop(viewport)) GL11.glRectf(left, top - edge, right, top)

        val viewportRect = LayoutRect(getLeft(viewport), getBottom(viewport), getWidth(viewport), getHeight(viewport))
        // The rail is laid out against the full, unclipped item rectangle so it keeps its place as
        // the row moves partly out of view, and clipping comes afterwards.
        val rawRail = PickerFavoriteMarker.mark(
            LayoutRect(getLeft(item), getBottom(item), getWidth(item), getHeight(item)),
            LayoutDefinitions.pickerFavoriteMarkInset * scale,
            LayoutDefinitions.pickerFavoriteMarkWidth * scale,
            LayoutDefinitions.pickerFavoriteMarkHeightRatio,
        )
        // An outline drawn behind the rail separates it from the row tint; both are clipped to the viewport.
        val markAlpha = if (hovered) 1f else LayoutDefinitions.selectedAccentAlpha
        // The outline extends the rail by outlineWidth on every side, so a 3 by 20 rail at scale 1
        // becomes a 5 by 22 outline rectangle.
        val outlineWidth = scale.coerceAtLeast(1f)
        val outlineRect = PickerFavoriteMarker.clipped(
            LayoutRect(
                rawRail.x - outlineWidth,
                rawRail.y - outlineWidth,
                rawRail.width + outlineWidth * 2f,
                rawRail.height + outlineWidth * 2f,
            ),
            viewportRect,
        )
        if (outlineRect != null) {
            val outline = UiPalette.markOutline()
            GL11.glColor4f(
                outline.red / 255f,
                outline.green / 255f,
                outline.blue / 255f,
                alpha * markAlpha * LayoutDefinitions.pickerFavoriteMarkOutlineAlpha,
            )
            GL11.glRectf(
                outlineRect.x,
                outlineRect.y,
                outlineRect.x + outlineRect.width,
                outlineRect.y + outlineRect.height,
            )
        }
        // If clipping leaves the rail null, the method ends here without drawing it.
        val rail = PickerFavoriteMarker.clipped(rawRail, viewportRect) ?: return
        GL11.glColor4f(color.red / 255f, color.green / 255f, color.blue / 255f, alpha * markAlpha)
        GL11.glRectf(rail.x, rail.y, rail.x + rail.width, rail.y + rail.height)
    }
}
