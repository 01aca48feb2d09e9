/*
 * Accumulates hull, armor, shield and EMP damage as doubles while screening each float. add sends
 * every channel through finite, which returns the value, counts a tiny negative as rounding and
 * returns zero, or records a rejection with counters and up to eight context samples that
 * rejectionDiagnostics snapshots.
 */
package calvavo.features.targettest

import kotlin.math.abs

internal class TargetTestDamage {

    var hull: Double = 0.0
        private set
    var armor: Double = 0.0
        private set
    var shield: Double = 0.0
        private set
    var emp: Double = 0.0
        private set

    /**
     * Counts every rejected value across all channels, including those past the sample limit.
     */
    var rejectedValues = 0L
        private set
    /**
     * Sum of magnitudes of finite negative damage rejections; NaN or infinite damage only sets
     * unknownRejectedDamage.
     */
    var rejectedDamage = 0.0
        private set
    var unknownRejectedDamage = false
        private set
    private val rejectedChannels = linkedMapOf<String, Long>()
    private val rejectedKinds = linkedMapOf<String, Long>()
    private val samples = mutableListOf<Map<String, Any?>>()
    private val roundingChannels = linkedMapOf<String, Long>()

    /**
     * Returns copies of the counters and samples; omittedValues counts rejections without a stored
     * sample, e.g. 11 rejected with 8 samples gives 3.
     */
    fun rejectionDiagnostics(): Map<String, Any> = mapOf(
        "channels" to rejectedChannels.toMap(),
        "roundingChannels" to roundingChannels.toMap(),
        "negativeRoundingTolerance" to NEGATIVE_ROUNDING_TOLERANCE,
        "kinds" to rejectedKinds.toMap(),
        "samples" to samples.toList(),
        "sampleLimit" to 8,
        "omittedValues" to rejectedValues - samples.size
    )

    fun add(
        hull: Float,
        armor: Float,
        shield: Float,
        emp: Float,
        context: (() -> Map<String, Any?>?)? = null
    ) {
        this.hull += hull.finite("hull", context, hull, armor, shield, emp)
        this.armor += armor.finite("armor", context, hull, armor, shield, emp)
        this.shield += shield.finite("shield", context, hull, armor, shield, emp)
        // EMP passes damage = false, so its rejections are counted but never added to
        // rejectedDamage.
        this.emp += emp.finite(
            "emp", context, hull, armor, shield, emp, damage = false
        )
    }

    // Accepts finite non-negative values; tiny negatives count as rounding, anything else is rejected and recorded.
    private fun Float.finite(
        channel: String,
        context: (() -> Map<String, Any?>?)?,
        hull: Float,
        armor: Float,
        shield: Float,
        emp: Float,
        damage: Boolean = true
    ): Double {
        if (isFinite() && this >= 0f) return toDouble()
        // A value such as -0.00005 is counted for its channel and treated as zero, not rejected.
        if (isFinite() && this >= -NEGATIVE_ROUNDING_TOLERANCE) {
            roundingChannels[channel] = (roundingChannels[channel] ?: 0L) + 1L
            return 0.0
        }
        rejectedValues++
        val kind = if (isNaN()) "NaN" else if (isFinite()) "negative" else "infinite"
        rejectedChannels[channel] = (rejectedChannels[channel] ?: 0L) + 1L
        rejectedKinds[kind] = (rejectedKinds[kind] ?: 0L) + 1L
        if (samples.size < 8) {
            // A failing context supplier is caught and recorded by exception class name, so
            // sampling never aborts the add.
            val sample = runCatching { context?.invoke().orEmpty() }
                .getOrElse { mapOf("contextError" to it.javaClass.simpleName) }
            // The fixed keys are added last, so they override any same-named keys from the context
            // map.
            samples += sample + mapOf(
                "channel" to channel,
                "kind" to kind,
                "value" to toString(),
                "rawChannels" to mapOf(
                    "hull" to hull.toString(),
                    "armor" to armor.toString(),
                    "shield" to shield.toString(),
                    "emp" to emp.toString()
                )
            )
        }
        if (damage) if (isFinite()) rejectedDamage += abs(toDouble()) else unknownRejectedDamage = true
        return 0.0
    }

    companion object {
        const val NEGATIVE_ROUNDING_TOLERANCE = 1.0e-4f
    }
}
