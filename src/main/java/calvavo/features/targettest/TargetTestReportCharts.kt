/*
 * Turns report values into positioned, coloured rectangles and draws them. reference lays out one
 * horizontal bar: a track, a measured fill and two thin markers for the nominal and estimate
 * values. composition splits a bar into adjacent segments proportional to each outcome count.
 * render takes either list and places one tinted element per rectangle inside a new panel.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.util.Misc
import calvavo.game.ui.NativeControls
import calvavo.geometry.LayoutRect
import calvavo.ui.style.UiPalette
import java.awt.Color

/** Bar chart parts and rendering for the target test report. */
internal object TargetTestReportCharts {
    data class Part(val role: String, val rect: LayoutRect)

    fun reference(
        width: Float,
        maximum: Double,
        raw: Double?,
        estimate: Double?,
        measured: Double?,
    ): List<Part> {
        /**
         * The track spans the full width at y 4 with height 4. The measured fill sits over it from
         * the left edge.
         */
        val result = mutableListOf(Part("track", LayoutRect(0f, 4f, width, 4f)))
        referenceFraction(maximum, measured)
            ?.let { result += Part("measured", LayoutRect(0f, 4f, width * it, 4f)) }
        /**
         * Markers are 2 wide, or as wide as the bar if the bar is narrower. Their x is clamped so
         * they stay inside, so width 100 at fraction 1 gives x 98.
         */
        val marker = minOf(2f, width)
        referenceFraction(maximum, raw)
            ?.let { result += Part("nominal", LayoutRect((width * it).coerceAtMost(width - marker), 0f, marker, 6f)) }
        referenceFraction(maximum, estimate)
            ?.let { result += Part("estimate", LayoutRect((width * it).coerceAtMost(width - marker), 6f, marker, 6f)) }
        return result
    }

    fun composition(width: Float, data: TargetTestReportPresentation.AirComposition): List<Part> {
        // Nothing is drawn until the data is closed and has at least one observation.
        if (!data.closed || data.observed <= 0) return emptyList()
        val labels = listOf(
            "before" to data.before,
            "late" to data.late,
            "leaked" to data.leaked,
            "unknown" to data.unresolved + data.pending,
            "withdrawn" to data.withdrawn,
        ).filter { it.second > 0 }
        var left = 0f
        return labels.map { (role, value) ->
            val part = Part(role, LayoutRect(left, 0f, width * (value.toDouble() / data.observed).toFloat(), 10f))
            left += part.rect.width
            part
        }
    }

    fun color(role: String): Color = when (role) {
        "track" -> UiPalette.rangeTrack()
        "measured" -> UiPalette.reportValue()
        "nominal" -> UiPalette.reportLabel()
        "estimate" -> UiPalette.accent()
        "before" -> UiPalette.detailChange(1)
        "late" -> Misc.getHighlightColor()
        "leaked" -> UiPalette.detailChange(-1)
        "unknown" -> UiPalette.reportNote()
        "withdrawn" -> UiPalette.accent()
        "actual-output" -> UiPalette.rangeFill()
        "nominal-output" -> UiPalette.reportNote()
        "estimate-output" -> UiPalette.accent()
        else -> UiPalette.rangeTrack()
    }

    fun render(width: Float, height: Float, parts: List<Part>): CustomPanelAPI {
        val panel = Global.getSettings().createCustom(width, height, null)
        // Zero-width parts are skipped. Each remaining part becomes its own element, offset from
        // the panel's top-left corner.
        parts.filter { it.rect.width > 0f }.forEach { part ->
            val child = panel.createUIElement(part.rect.width, part.rect.height, false)
            val tint = color(part.role)
            NativeControls.surface(child, part.rect.width, part.rect.height, tint, tint)
            panel.addUIElement(child).inTL(part.rect.x, part.rect.y)
        }
        return panel
    }

    /**
     * Returns null for a missing, negative or non-finite value, or for a maximum that is not
     * positive. Otherwise it clamps the ratio to 0..1.
     */
    private fun referenceFraction(maximum: Double, value: Double?): Float? =
        value?.takeIf { it.isFinite() && it >= 0.0 && maximum.isFinite() && maximum > 0.0 }
            ?.let { (it / maximum).toFloat().coerceIn(0f, 1f) }
}
