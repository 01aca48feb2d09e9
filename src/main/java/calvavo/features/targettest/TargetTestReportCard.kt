/*
 * Decides whether a target-test report card is shown and how long each side's bar is. The card key
 * picks the behaviour. A valid sharedMaximum overrides the scale derived from the card's own
 * metrics. In fraction, only DPS and defense cards use that card-wide scale.
 */
package calvavo.features.targettest

internal data class TargetTestReportCard(
    val key: String,
    val metrics: List<TargetTestReportMetric>,
    val sharedMaximum: Double? = null,
    val title: String? = null,
) {
    /**
     * A single-metric card takes its key from that metric, so the key-based rules below apply to
     * the metric's key.
     */
    constructor(metric: TargetTestReportMetric) : this(metric.key, listOf(metric))

    val visible: Boolean
        get() {
            if (metrics.isEmpty()) return false
            // Gathers both sides' non-null values and drops NaN and infinities, so a card whose
            // values are all non-finite counts as empty.
            val values = metrics.flatMap { listOfNotNull(it.a, it.b) }.filter(Double::isFinite)
            return when (key) {
                // 只有出现非零的清零次数时才显示，零计数保持隐藏。
                "targetTest.sustain.resets" -> values.any { it > 0.0 }
                // 没有任何有限数值时保持卡片隐藏。
                "targetTest.theory.ammo",
                "targetTest.theory.reload",
                "targetTest.refit.ammo",
                "targetTest.refit.kill",
                -> values.isNotEmpty()

                else -> true
            }
        }

    val dpsCard: Boolean
        get() = key in setOf(
            "targetTest.report.dpsComparison",
            "targetTest.report.dpsA",
            "targetTest.report.dpsB",
        )

    val singleSide: Boolean
        get() = key in setOf(
            "targetTest.theory.defenseCardA",
            "targetTest.theory.defenseCardB",
            "targetTest.report.dpsA",
            "targetTest.report.dpsB",
        )

    val defenseCard: Boolean
        get() = key in setOf(
            "targetTest.theory.defenseCard",
            "targetTest.theory.defenseCardA",
            "targetTest.theory.defenseCardB",
        )

    /**
     * The attainment metric is left out of the fallback scale. For example, with no shared maximum
     * and side values 120 and 80, the scale is 120.
     */
    val scaleMaximum: Double?
        get() = sharedMaximum
            ?.takeIf { it.isFinite() && it >= 0.0 }
            ?: metrics
                .filterNot { it.key == "targetTest.report.attainment" }
                .flatMap { listOfNotNull(it.a, it.b) }
                .filter { it.isFinite() && it >= 0.0 }
                .maxOrNull()

    fun fraction(metric: TargetTestReportMetric, sideA: Boolean): Float? {
        // DPS 与防御卡片按整张卡片共用的刻度计算比例，其余卡片交给指标自身。
        if (!dpsCard && !defenseCard) return metric.fraction(sideA)
        if (metric.key == "targetTest.report.attainment") return null
        val value = (if (sideA) metric.a else metric.b)
            ?.takeIf { it.isFinite() && it >= 0.0 }
            ?: return null
        val maximum = scaleMaximum ?: return null
        // A zero maximum returns 0 to avoid dividing by zero. For example, value 60 against
        // maximum 120 gives 0.5, and any result above 1 is clamped to 1.
        return if (maximum == 0.0) 0.0f else (value / maximum).toFloat().coerceIn(0.0f, 1.0f)
    }

    /**
     * For the chosen side, builds a metric whose a is the refit DPS value and whose b is the
     * theory DPS value. Either is null when that metric is absent.
     */
    fun againstTheory(sideA: Boolean) = TargetTestReportMetric(
        "targetTest.refit.dps",
        againstTheoryValue(sideA, "targetTest.refit.dps"),
        againstTheoryValue(sideA, "targetTest.theory.dps"),
    )

    private fun againstTheoryValue(sideA: Boolean, key: String) =
        metrics.firstOrNull { it.key == key }?.let { if (sideA) it.a else it.b }
}
