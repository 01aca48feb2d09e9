/*
 * Draws a small badge at the bottom-right of a list row showing which of ten item groups an id
 * belongs to, one digit per group, with digits drawn from seven-segment rectangles. snapshot and
 * memberships turn group contents into a digit list, bounds places the badge, and render paints a
 * background then each digit, clipping every rectangle to the viewport.
 */
package calvavo.features.picker

import java.awt.Color
import org.lwjgl.opengl.GL11
import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry
import calvavo.persistence.ItemGroupKind
import calvavo.persistence.ItemGroups
import calvavo.ui.style.UiPalette

object ItemGroupBadge {
  // Seven-segment masks for the digits 0-9, one bit per segment a..g.
  private val segments = intArrayOf(63, 6, 91, 79, 102, 109, 125, 7, 127, 111)

  /**
   * Index i of sets holds group i+1, and group 10 maps to digit 0; an id in groups 3 and 10 gives
   * [3, 0]. sets needs at least ten entries.
   */
  fun memberships(id: String, sets: List<Set<String>>): List<Int> =
      (1..10).filter { sets[it - 1].contains(id) }.map { it % 10 }

  /**
   * Produces the ten-entry, group-ordered list that memberships expects.
   */
  fun snapshot(kind: ItemGroupKind): List<Set<String>> =
      (1..10).map { ItemGroups.ids(kind, it) }

  /**
   * Takes the horizontal extent from visible and the vertical extent from native.
   */
  fun visibleWidthAnchor(
      native: LayoutRect, visible: LayoutRect
  ): LayoutRect = LayoutRect(visible.x, native.y, visible.width, native.height)

  fun bounds(row: LayoutRect, count: Int, scale: Float, trailingReserve: Float = 0f): LayoutRect? {
    if (count <= 0 || row.width <= 0 || row.height <= 0) return null
    val s = scale.coerceIn(0.8f, 1.5f)
    val reserve = trailingReserve.coerceAtLeast(0f)
    val digit = 6f * s
    val gap = 2f * s
    val pad = 2f * s
    // At scale 1 with two digits the width is 2*6 + 1*2 + 2*2 = 18 and the height is 11.
    val w = count * digit + (count - 1) * gap + pad * 2f
    val h = 11f * s
    // Returns null when the badge plus reserve does not fit; at scale 1 two digits need a row
    // width of at least 22 and a height of at least 13.
    if (w + reserve > row.width - 4f * s || h > row.height - 2f * s) return null
    // Right-aligned 3*s before the reserve and bottom-aligned 2*s above the row's bottom edge.
    return LayoutRect(row.x + row.width - w - 3f * s - reserve, row.y + row.height - h - 2f * s, w, h)
  }

  fun render(
      row: LayoutRect,
      viewport: LayoutRect,
      digits: List<Int>,
      scale: Float,
      alpha: Float,
      trailingReserve: Float = 0f,
  ) {
    val rect = bounds(row, digits.size, scale, trailingReserve) ?: return
    val s = scale.coerceIn(0.8f, 1.5f)
    val accent = UiPalette.accent()
    val surface = UiPalette.surface()
    // All GL state is saved here and restored in finally, even if drawing throws.
    GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS)
    try {
      GL11.glDisable(GL11.GL_TEXTURE_2D)
      GL11.glEnable(GL11.GL_BLEND)
      GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
      tint(surface, alpha * 0.92f)
      rect(rect, viewport)
      tint(accent, alpha)
      // The start offset equals bounds' padding, and the 8*s step equals digit width plus gap, so
      // the digits fill the rectangle from bounds.
      val x = rect.x + 2f * s
      digits.forEachIndexed { index, digit ->
        drawDigit(digit, x + index * 8f * s, rect.y + 1.5f * s, s, viewport)
      }
    } finally {
      GL11.glPopAttrib()
    }
  }

  /**
   * digit must be 0-9, which memberships guarantees; each call tests one mask bit against a fixed
   * stroke in unscaled units.
   */
  private fun drawDigit(digit: Int, x: Float, y: Float, s: Float, viewport: LayoutRect) {
    val mask = segments[digit]
    stroke(mask, x, y, s, viewport, 0, 1f, 7f, 4f, 1f)
    stroke(mask, x, y, s, viewport, 1, 5f, 4f, 1f, 3f)
    stroke(mask, x, y, s, viewport, 2, 5f, 1f, 1f, 3f)
    stroke(mask, x, y, s, viewport, 3, 1f, 0f, 4f, 1f)
    stroke(mask, x, y, s, viewport, 4, 0f, 1f, 1f, 3f)
    stroke(mask, x, y, s, viewport, 5, 0f, 4f, 1f, 3f)
    stroke(mask, x, y, s, viewport, 6, 1f, 3.5f, 4f, 1f)
  }

  private fun stroke(
      mask: Int,
      baseX: Float,
      baseY: Float,
      s: Float,
      viewport: LayoutRect,
      bit: Int,
      x: Float,
      y: Float,
      w: Float,
      h: Float,
  ) {
    if (mask shr bit and 1 != 0) rect(LayoutRect(baseX + x * s, baseY + y * s, w * s, h * s), viewport)
  }

  private fun rect(rect: LayoutRect, viewport: LayoutRect) {
    // Draws nothing when the rectangle lies entirely outside the viewport.
    val visible = RectGeometry.intersection(rect, viewport) ?: return
    GL11.glRectf(
        visible.x, visible.y, visible.x + visible.width, visible.y + visible.height
    )
  }

  private fun tint(color: Color, alpha: Float) {
    GL11.glColor4f(
        color.red / 255f, color.green / 255f, color.blue / 255f, alpha
    )
  }
}
