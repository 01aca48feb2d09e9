/*
 * Computes how damage summed over a window and a tail splits among shield, armor, hull and any
 * counter channels marked for the pie. calculate builds the index-aligned amounts, channel ids and
 * labels, with the three fixed channels always first and counter records after them in input
 * order. It then checks every input and derives fractions only from a positive, finite total.
 * sectors turns those fractions into consecutive pie slices.
 */
package calvavo.features.targettest

/**
 * Split of damage across shield, armor, hull and the counter channels shown in the pie.
 */
internal data class TargetTestDamageShare(
    /** Summed window+tail amounts for [channelIds], aligned one-to-one. */
    val amounts: List<Double>,
    /** Sum of [amounts], or null when the split is incomplete or any input is invalid. */
    val total: Double?,
    /** Share of each amount in [total]; empty when there is no positive total. */
    val fractions: List<Double>,
    val channelIds: List<String> = DEFAULT_CHANNELS,
    val labels: List<String?> = DEFAULT_LABELS,
    /** True when any counter record is not observed or a counter channel repeats. */
    val incomplete: Boolean = false,
    /** True when counter rules contributed their own segment. */
    val includesAbsorption: Boolean = false,
) {
    /**
     * Each pair is (start, sweep) as shares of the whole: fractions 0.5, 0.3 and 0.2 give (0.0,
     * 0.5), (0.5, 0.3) and (0.8, 0.2). It returns an empty list whenever fractions is empty.
     */
    fun sectors(): List<Pair<Double, Double>> {
        var cursor = 0.0
        return fractions.map { fraction -> (cursor to fraction).also { cursor += fraction } }
    }

    companion object {
        private val DEFAULT_CHANNELS = listOf("shield", "armor", "hull")
        private val DEFAULT_LABELS = listOf<String?>(null, null, null)
        val keys: List<String> = listOf(
            "targetTest.refit.metric.shield",
            "targetTest.refit.metric.armor",
            "targetTest.refit.metric.hull",
        )

        fun calculate(
            window: TargetTestChannels,
            tail: TargetTestChannels,
            records: List<TargetTestAccountingRules.Record> = emptyList(),
            locale: String = "en",
        ): TargetTestDamageShare {
            // A missing window or tail value becomes NaN, so that counter's sum is NaN and the
            // total becomes null instead of the gap counting as zero.
            val counters = records.filter { it.rule.kind == "counter" && it.rule.pie }
            val amounts = listOf(
                window.shield + tail.shield,
                window.armor + tail.armor,
                window.hull + tail.hull,
            ) + counters.map { (it.window ?: Double.NaN) + (it.tail ?: Double.NaN) }
            // Raw operands are checked as well as the sums: +Inf and -Inf sum to NaN
            // and must block the pie, not become a denominator.
            val rawInputs = listOf(
                window.shield,
                window.armor,
                window.hull,
                tail.shield,
                tail.armor,
                tail.hull,
            ) + counters.flatMap { listOf(it.window ?: Double.NaN, it.tail ?: Double.NaN) }
            val incomplete = counters.any { it.status != TargetTestAccountingRules.Status.OBSERVED } ||
                // A channel reused by several counter records makes the split ambiguous.
                counters.map { it.rule.channel }.distinct().size != counters.size

            // The total is null when the split is incomplete, or when any raw input or sum is
            // negative or not finite. For example, a counter with a null tail yields a NaN amount.
            val total = amounts.sum().takeIf {
                !incomplete && it.isFinite() &&
                    rawInputs.all { value -> value.isFinite() && value >= 0.0 } &&
                    amounts.all { value -> value.isFinite() && value >= 0.0 }
            }
            // All-zero amounts give a total of 0.0 but empty fractions, so no slice divides by
            // zero.
            val fractions = total?.takeIf { it > 0.0 }?.let { t -> amounts.map { it / t } }.orEmpty()
            // includesAbsorption is true for any counter that passed the filter, even when its
            // amounts were invalid.
            return TargetTestDamageShare(
                amounts = amounts,
                total = total,
                fractions = fractions,
                channelIds = DEFAULT_CHANNELS + counters.map { it.rule.channel },
                labels = DEFAULT_LABELS + counters.map { it.rule.label(locale) },
                incomplete = incomplete,
                includesAbsorption = counters.isNotEmpty(),
            )
        }
    }
}
