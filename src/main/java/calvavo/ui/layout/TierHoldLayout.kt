/*
 * Builds a highlight bar that moves along an item's height by fraction, plus an eight-segment
 * fading trail. Every band is clipped to the item's overlap with the viewport, and finishAlpha
 * fades linearly with remaining time.
 */
package calvavo.ui.layout

import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry

object TierHoldLayout {
    fun finishAlpha(remaining: Float, duration: Float): Float {
        // For example, 0.5 remaining of 2 gives 0.25.
        if (!remaining.isFinite() || !duration.isFinite() || duration <= 0f) return 0f
        return (remaining / duration).coerceIn(0f, 1f)
    }

    data class Band(val rect: LayoutRect, val alpha: Float)

    fun sweep(
        item: LayoutRect,
        viewport: LayoutRect,
        fraction: Float,
        height: Float,
        trailFraction: Float,
        opacity: Float,
        increase: Boolean,
    ): List<Band> {
        val values = listOf(
            fraction,
            height,
            trailFraction,
            opacity,
            item.height,
            item.width,
        )
        /**
         * Non-finite or non-positive inputs yield no bands, but a fraction above 1 is clamped
         * below.
         */
        if (!values.all { it.isFinite() } || fraction < 0f || height <= 0f ||
            trailFraction <= 0f || opacity <= 0f || item.height <= 0f || item.width <= 0f
        ) return emptyList()
        val clip = RectGeometry.intersection(item, viewport) ?: return emptyList()
        val clamped = fraction.coerceAtMost(1f)
        val amplitude = item.height - height.coerceAtMost(item.height)
        /**
         * For example, item y 0, height 100, bar 20 and fraction 0.25 give a body top of 20 when
         * increasing, otherwise 60.
         */
        val center = item.y + amplitude * if (increase) clamped else 1f - clamped
        val peak = opacity.coerceAtMost(1f)
        val length = item.height * trailFraction.coerceAtMost(1f)
        val segments = 8
        val trail = buildList {
            for (index in 0 until segments) {
                val segmentHeight = length / segments
                // The trail stacks above the body when increasing and below it otherwise. Its
                // alpha falls from about 0.8 to 0.05 of peak.
                val y = if (increase) center - segmentHeight * (index + 1)
                else center + height.coerceAtMost(item.height) + segmentHeight * index
                val rect = RectGeometry.intersection(
                    LayoutRect(item.x, y, item.width, segmentHeight),
                    clip,
                )
                if (rect != null) {
                    add(
                        Band(
                            rect = rect,
                            alpha = peak * (1f - (index + .5f) / segments) * .85f,
                        ),
                    )
                }
            }
        }
        val body = RectGeometry.intersection(
            LayoutRect(item.x, center, item.width, height.coerceAtMost(item.height)),
            clip,
        )?.let { rect ->
            Band(rect = rect, alpha = peak)
        }
        /**
         * The body band always comes last.
         */
        return trail + listOfNotNull(body)
    }
}
