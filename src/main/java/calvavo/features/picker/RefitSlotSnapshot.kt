/*
 * Turns candidate slot rectangles into click targets, marking each one usable or giving a reason
 * why not. classify sorts the candidates by slot id and then by position. It checks that each
 * rectangle is finite, large enough, inside both the display and screen rectangles, and has a
 * unique id. Only when all of those pass does it ask uniquePoint for a click point. Reasons follow
 * a fixed priority, so a duplicated id reports ambiguous_slot even when its bounds are also
 * invalid.
 */
package calvavo.features.picker

import kotlin.math.min
import calvavo.geometry.RectGeometry
import calvavo.geometry.ScreenRect

object RefitSlotSnapshot {
    data class Candidate(val slotId: String, val rect: ScreenRect)

    data class Point(val x: Float, val y: Float)

    data class Target(
        val slotId: String,
        val rect: ScreenRect,
        val usable: Boolean,
        val reason: String?,
        val clickPoint: Point?,
    )

    fun classify(
        candidates: List<Candidate>,
        display: ScreenRect,
        screen: ScreenRect,
    ): List<Target> {
        /**
         * Counts each slotId over the whole input, so an id seen twice makes every copy non-unique
         * and none of them gets a click point.
         */
        val occurrences = candidates.groupingBy { it.slotId }.eachCount()
        return candidates.sortedWith(compareBy<Candidate> { it.slotId }.thenBy { it.rect.x }.thenBy { it.rect.y })
            .map { candidate ->
                val rect = candidate.rect
                val finite = listOf(rect.x, rect.y, rect.width, rect.height).all { it.isFinite() }
                // Width and height must exceed 1, so a 1×1 rectangle is invalid, and NaN or
                // infinite values fail before the size check.
                val valid = finite && rect.width > 1f && rect.height > 1f
                val inDisplay = valid && inside(rect, display)
                val inScreen = valid && inside(rect, screen)
                val unique = occurrences[candidate.slotId] == 1
                val point = if (inDisplay && inScreen && unique) uniquePoint(candidate, candidates) else null
                val reason = when {
                    !unique -> "ambiguous_slot"
                    !valid -> "invalid_bounds"
                    !inDisplay || !inScreen -> "outside_visible_display"
                    // Reached only when uniquePoint returned null, meaning all 81 grid points fall
                    // inside some other slot.
                    point == null -> "overlapped_by_other_slot"
                    else -> null
                }
                Target(candidate.slotId, rect, reason == null, reason, point)
            }
    }

    // Picks the grid point inside the slot that is not covered by any other slot and lies
    // farthest from both the slot's own edges and the nearest other slot.
    private fun uniquePoint(candidate: Candidate, candidates: List<Candidate>): Point? {
        val rect = candidate.rect
        // The identity check keeps a distinct candidate with equal fields as a blocker, while
        // zero- or negative-sized rectangles never block.
        val others = candidates.filter { it !== candidate && it.rect.width > 0f && it.rect.height > 0f }
        // Nine fractions per axis give an 81-point grid; for example, a slot at x=100 with width
        // 50 yields x values from 105 to 145.
        val factors = listOf(0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f)
        return factors.flatMap { fx -> factors.map { fy -> Point(rect.x + rect.width * fx, rect.y + rect.height * fy) } }
            .filter { point -> others.none { contains(it.rect, point) } }
            .maxByOrNull { point -> min(minOf(point.x - rect.x, rect.right - point.x, point.y - rect.y, rect.top - point.y), others.minOfOrNull { distanceTo(it.rect, point) } ?: Float.POSITIVE_INFINITY) }
    }

    private fun contains(rect: ScreenRect, point: Point): Boolean = RectGeometry.contains(rect, point.x, point.y)
    private fun distanceTo(rect: ScreenRect, point: Point): Float = RectGeometry.distanceTo(rect, point.x, point.y)
    private fun inside(rect: ScreenRect, outer: ScreenRect): Boolean = RectGeometry.inside(rect, outer)
}
