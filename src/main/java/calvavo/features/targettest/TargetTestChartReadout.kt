/*
 * Picks chart axis limits and reads series values at a given time. `ceiling` snaps a maximum up to
 * a round scale step, and `value` interpolates linearly between the two points around a time.
 */
package calvavo.features.targettest

import kotlin.math.log10
import kotlin.math.pow

internal object TargetTestChartReadout {
    // Rounds up to the next 1-2-3-5 step of the value's power of ten.
    fun ceiling(value: Double): Double {
        // Zero, negative, NaN or infinite input falls back to a unit scale.
        if (!value.isFinite() || value <= 0.0) {
            return 1.0
        }
        // For example, 420 gives magnitude 100 and ratio 4.2, which rounds up to 5 and returns
        // 500.
        val magnitude = 10.0.pow(kotlin.math.floor(log10(value)))
        val ratio = value / magnitude
        return when {
            ratio <= 1.0 -> 1.0
            ratio <= 2.0 -> 2.0
            ratio <= 3.0 -> 3.0
            ratio <= 5.0 -> 5.0
            else -> 10.0
        } * magnitude
    }

    fun value(points: List<TargetTestDpsSeries.Point>, seconds: Float): Double? {
        // Points must be sorted by seconds. Times outside the first-to-last span return null
        // rather than being extrapolated.
        if (points.isEmpty() || !seconds.isFinite() || seconds < points.first().seconds || seconds > points.last().seconds) {
            return null
        }
        val upper = points.indexOfFirst { it.seconds >= seconds }
        if (upper == 0) {
            return points.first().dps
        }
        val previous = points[upper - 1]
        val next = points[upper]
        // Two points with equal seconds would divide by zero, so the later point's dps is returned
        // instead.
        if (next.seconds <= previous.seconds) {
            return next.dps
        }
        // For example, points (0s, 10) and (2s, 30) read at 1s give 10 + 20 × 1 / 2 = 20.
        return previous.dps + (next.dps - previous.dps) * (seconds - previous.seconds) / (next.seconds - previous.seconds)
    }
}
