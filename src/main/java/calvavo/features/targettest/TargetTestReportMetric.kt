/*
 * Holds one compared report metric with optional values for side A and side B and derives bar
 * fractions, the A-minus-B delta, its direction and its percent change. Negative, NaN, infinite or
 * null values count as absent throughout, and the key's preset decides the graphic kind and which
 * way is better.
 */
package calvavo.features.targettest

internal data class TargetTestReportMetric(
    val key: String,
    val a: Double?,
    val b: Double?,
    val textA: String? = null,
    val textB: String? = null,
    val comparable: Boolean = true,
) {
    private fun valid(value: Double?): Double? =
        value?.takeIf { it.isFinite() && it >= 0.0 }

    val preset: TargetTestReportPresentation.Preset
        get() = TargetTestReportPresentation.preset(key)

    /**
     * Scales against 100 for the two listed keys, otherwise against the larger valid side; with
     * a=30 and b=60, side A gives 0.5.
     */
    fun airFraction(sideA: Boolean): Float? {
        val value = valid(if (sideA) a else b) ?: return null
        if (preset.graphic == TargetTestReportPresentation.Graphic.PROPORTION && value > 100.0) {
            return null
        }
        val maxValue = if (key in setOf("targetTest.air.interceptPercent", "targetTest.air.includingLate")) {
            100.0
        } else {
            listOfNotNull(valid(a), valid(b)).maxOrNull() ?: return null
        }
        return if (maxValue > 0.0) (value / maxValue).toFloat().coerceIn(0f, 1f) else 0f
    }

    /**
     * Unlike `airFraction`, the fixed 100 scale follows the PROPORTION graphic rather than the
     * key, and RECORD metrics get no bar.
     */
    fun displayFraction(sideA: Boolean): Float? {
        if (preset.graphic == TargetTestReportPresentation.Graphic.RECORD) return null
        val value = valid(if (sideA) a else b) ?: return null
        if (preset.graphic == TargetTestReportPresentation.Graphic.PROPORTION && value > 100.0) {
            return null
        }
        val maxValue =
            if (preset.graphic == TargetTestReportPresentation.Graphic.PROPORTION) 100.0
            else listOfNotNull(valid(a), valid(b)).maxOrNull() ?: return null
        return if (maxValue > 0.0) (value / maxValue).toFloat().coerceIn(0f, 1f) else 0f
    }

    /**
     * Null unless both sides are valid.
     */
    val delta: Double?
        get() {
            return (valid(a) ?: return null).let {
                (valid(b) ?: return null).let { bv -> (it - bv).takeIf { d -> d.isFinite() } }
            }
        }

    val direction: Int
        get() = if (comparable) preset.preference else 0

    val change: Int
        get() {
            val value = delta ?: return 0
            // Differences under 0.05 count as no change; otherwise a positive delta takes
            // `direction` and a negative one its opposite.
            if (kotlin.math.abs(value) < 0.05) return 0
            return if (value > 0.0) direction else -direction
        }

    /**
     * Relative to side B: a=12 and b=10 give delta 2 and 20.0; a zero B gives null.
     */
    val percent: Double?
        get() = delta?.let { value ->
            (valid(b)?.takeIf { it > 0.0 }?.let { base -> value / base * 100.0 })
                ?.takeIf { it.isFinite() }
        }

    /**
     * Needs both sides valid and, unlike the other fractions, has no PROPORTION cap.
     */
    fun fraction(sideA: Boolean): Float? {
        val av = valid(a) ?: return null
        val bv = valid(b) ?: return null
        val max = maxOf(av, bv)
        return if (max == 0.0) 0f else ((if (sideA) av else bv) / max).toFloat()
    }
}
