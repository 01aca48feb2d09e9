/*
 * Geometry helpers for axis-aligned rectangles given as x, y, width and height floats. The
 * ScreenRect and LayoutRect overloads only unpack their fields and forward to one shared scalar
 * routine, so every overload of a test gives the same answer. Tests for validity, overlap,
 * containment and point distance sit beside builders for envelopes, intersections and insets. The
 * builders return null or throw rather than produce a rectangle with a negative or non-finite
 * size.
 */
package calvavo.geometry

import kotlin.math.max
import kotlin.math.min
import kotlin.math.nextUp

object RectGeometry {
    fun valid(rect: ScreenRect): Boolean = valid(rect.x, rect.y, rect.width, rect.height)

    fun valid(rect: LayoutRect): Boolean = valid(rect.x, rect.y, rect.width, rect.height)

    /**
     * Also checks the far edges x + w and y + h, because finite parts can still sum to infinity.
     * Zero width or height counts as valid.
     */
    private fun valid(x: Float, y: Float, w: Float, h: Float): Boolean =
        listOf(x, y, w, h, x + w, y + h).all { it.isFinite() } && w >= 0f && h >= 0f

    /**
     * Throws on an empty list or any invalid rectangle. The last two LayoutRect arguments are
     * extents measured from the minimum corner.
     */
    fun enclosing(
        rectangles: List<LayoutRect>,
        includeOrigin: Boolean = false
    ): LayoutRect {
        require(rectangles.isNotEmpty() && rectangles.all(::valid))
        // With includeOrigin, the envelope is stretched to reach (0, 0). For rectangles (2,3,4,5)
        // and (8,1,2,2), the result is (0,0,10,8) with the flag and (2,1,8,7) without it.
        val minX = rectangles.minOf { it.x }.let { if (includeOrigin) min(0f, it) else it }
        val minY = rectangles.minOf { it.y }.let { if (includeOrigin) min(0f, it) else it }
        // The extent is summed in Double, so that large coordinates do not lose precision before
        // outward rounding.
        val maxX = rectangles.maxOf { (it.x - minX).toDouble() + it.width }
            .let { if (includeOrigin) max(it, (-minX).toDouble()) else it }
            .enclosingOutward()
        val maxY = rectangles.maxOf { (it.y - minY).toDouble() + it.height }
            .let { if (includeOrigin) max(it, (-minY).toDouble()) else it }
            .enclosingOutward()
        // Rechecks the result, since rounding up can still give a far edge that overflows.
        return LayoutRect(minX, minY, maxX, maxY).also { require(valid(it)) }
    }

    fun overlaps(
        a: LayoutRect,
        b: LayoutRect,
        tolerance: Float = 0f,
        includeContact: Boolean = false
    ): Boolean = overlaps(
        a.x,
        a.y,
        a.width,
        a.height,
        b.x,
        b.y,
        b.width,
        b.height,
        tolerance,
        includeContact
    )

    fun overlaps(
        a: ScreenRect,
        b: ScreenRect,
        tolerance: Float = 0f,
        includeContact: Boolean = false
    ): Boolean = overlaps(
        a.x,
        a.y,
        a.width,
        a.height,
        b.x,
        b.y,
        b.width,
        b.height,
        tolerance,
        includeContact
    )

    /**
     * The overlap along each axis is the smaller far edge minus the larger near edge. For a =
     * (0,0,10,10) and b = (10,0,5,5), the width overlap is 0. That counts only with includeContact
     * at tolerance 0. A negative tolerance accepts gaps up to its size.
     */
    fun overlaps(
        ax: Float,
        ay: Float,
        aw: Float,
        ah: Float,
        bx: Float,
        by: Float,
        bw: Float,
        bh: Float,
        tolerance: Float = 0f,
        includeContact: Boolean = false
    ): Boolean {
        val overlapWidth = min(ax + aw, bx + bw) - max(ax, bx)
        val overlapHeight = min(ay + ah, by + bh) - max(ay, by)
        return if (includeContact) {
            overlapWidth >= tolerance && overlapHeight >= tolerance
        } else {
            overlapWidth > tolerance && overlapHeight > tolerance
        }
    }

    /**
     * The test is strict: spans that only touch, such as [0,10] and [10,15], return false.
     */
    fun horizontalOverlap(
        ax: Float,
        aw: Float,
        bx: Float,
        bw: Float
    ): Boolean = min(ax + aw, bx + bw) > max(ax, bx)

    fun inside(
        rect: ScreenRect,
        container: ScreenRect,
        tolerance: Float = 0f
    ): Boolean = inside(
        rect.x,
        rect.y,
        rect.width,
        rect.height,
        container.x,
        container.y,
        container.width,
        container.height,
        tolerance
    )

    fun inside(
        rect: LayoutRect,
        container: LayoutRect,
        tolerance: Float = 0f
    ): Boolean = inside(
        rect.x,
        rect.y,
        rect.width,
        rect.height,
        container.x,
        container.y,
        container.width,
        container.height,
        tolerance
    )

    /**
     * The tolerance widens the container by the same amount on all four sides.
     */
    private fun inside(
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        containerX: Float,
        containerY: Float,
        containerWidth: Float,
        containerHeight: Float,
        tolerance: Float
    ): Boolean =
        x >= containerX - tolerance &&
            y >= containerY - tolerance &&
            x + width <= containerX + containerWidth + tolerance &&
            y + height <= containerY + containerHeight + tolerance

    /**
     * Uses a strict overlap, so blockers that only share an edge leave the rectangle clear.
     */
    fun clearOf(rect: LayoutRect, blockers: List<LayoutRect>): Boolean =
        blockers.none { overlaps(rect, it) }

    fun intersection(a: LayoutRect, b: LayoutRect): LayoutRect? =
        intersection(a.x, a.y, a.width, a.height, b.x, b.y, b.width, b.height)

    fun intersection(
        ax: Float,
        ay: Float,
        aw: Float,
        ah: Float,
        bx: Float,
        by: Float,
        bw: Float,
        bh: Float
    ): LayoutRect? {
        // Returns null for non-finite input, and also when the overlap has zero or negative size.
        if (!listOf(ax, ay, aw, ah, bx, by, bw, bh).all { it.isFinite() }) return null
        return intersectionBounds(ax, ay, aw, ah, bx, by, bw, bh)
            .takeIf { valid(it) && it.width > 0f && it.height > 0f }
    }

    /**
     * Does no checks. Disjoint inputs give a negative width or height, for example -2 for x-spans
     * [0,3] and [5,8].
     */
    fun intersectionBounds(
        ax: Float,
        ay: Float,
        aw: Float,
        ah: Float,
        bx: Float,
        by: Float,
        bw: Float,
        bh: Float
    ): LayoutRect {
        val x = max(ax, bx)
        val y = max(ay, by)
        return LayoutRect(
            x,
            y,
            min(ax + aw, bx + bw) - x,
            min(ay + ah, by + bh) - y
        )
    }

    /**
     * Returns null when twice the padding is at least the width or height. A width of 10 with
     * padding 5 therefore gives null.
     */
    fun inset(
        rect: LayoutRect,
        padding: Float
    ): LayoutRect? = if (!padding.isFinite() || padding < 0f || rect.width <= padding * 2f || rect.height <= padding * 2f) {
        null
    } else {
        rect.copy(rect.x + padding, rect.y + padding, rect.width - padding * 2f, rect.height - padding * 2f)
    }

    fun contains(
        rect: ScreenRect,
        x: Float,
        y: Float
    ): Boolean = contains(rect.x, rect.y, rect.width, rect.height, x, y)

    fun contains(
        rect: LayoutRect,
        x: Float,
        y: Float
    ): Boolean = contains(rect.x, rect.y, rect.width, rect.height, x, y)

    /**
     * All four edges are inclusive, so a point on the boundary is contained.
     */
    fun contains(
        left: Float,
        bottom: Float,
        width: Float,
        height: Float,
        x: Float,
        y: Float
    ): Boolean = x >= left && x <= left + width && y >= bottom && y <= bottom + height

    /**
     * Returns the larger of the horizontal and vertical gaps, not the Euclidean distance. A point
     * inside gives 0. For rect (0,0,10,10) and point (15,3), the result is 5.
     */
    fun distanceTo(
        rect: ScreenRect,
        x: Float,
        y: Float
    ): Float = max(
        max(
            max(rect.x - x, x - rect.right),
            rect.y - y
        ),
        max(y - rect.top, 0f)
    )

    // Rounds a double extent up to the next representable float so the envelope never shrinks.
    private fun Double.enclosingOutward(): Float {
        val rounded = toFloat()
        // toFloat rounds to the nearest float, which can fall below the double. One step up
        // restores the bound.
        val value = if (rounded.toDouble() < this) rounded.nextUp() else rounded
        // Throws IllegalArgumentException when the extent exceeds the float range.
        require(value.isFinite()) { "rectangle_envelope_overflow" }
        return value
    }
}
