/*
 * Looks up display presets for report metric keys and formats their values, then judges whether
 * target-test rounds and air-defense results can be trusted and compared. format reads its unit
 * from preset. composition feeds complete, and complete feeds comparableAir and airFields.
 * significantRejectedDamage feeds confidence, confidence feeds valid, and valid feeds overview.
 * overview builds one DPS metric and up to two secondary metrics from the first round and an
 * optional second. No mutable state is shared; every function works only on its arguments.
 */
package calvavo.features.targettest

import java.util.Locale

internal object TargetTestReportPresentation {
    enum class Source { MEASURED, SPECIFICATION, ESTIMATE, RECORD }
    enum class Unit { DPS, DAMAGE, EMP, EMP_PER_SECOND, SECONDS, PERCENT, COUNT, FLUX, DISTANCE, TEXT }
    enum class Graphic { VALUE, PROPORTION, RECORD }
    enum class Confidence(val key: String) {
        CALLBACKS("targetTest.compatibility.CALLBACKS"),
        INCOMPLETE("targetTest.compatibility.INCOMPLETE"),
        UNKNOWN("targetTest.compatibility.UNKNOWN")
    }

    data class Preset(
        val source: Source,
        val unit: Unit,
        val graphic: Graphic,
        val preference: Int = 0
    ) {
        /**
         * Metrics whose presets have the same unit get the same axis-group string.
         */
        val axisGroup get() = unit.name
        val baseline: String get() = when (graphic) {
            Graphic.VALUE -> "PAIRED_MAXIMUM"
            Graphic.PROPORTION -> "FIXED_100"
            Graphic.RECORD -> "NONE"
        }
    }

    /**
     * Each key is stored with put, so a key listed twice would keep its last preset; the
     * preference values are stored unchanged in the Preset.
     */
    private val presets = buildMap<String, Preset> {
        // Every key in the list gets an identical Preset, and graphic defaults to VALUE.
        fun add(keys: List<String>, source: Source, unit: Unit, preference: Int, graphic: Graphic = Graphic.VALUE) {
            keys.forEach { put(it, Preset(source, unit, graphic, preference)) }
        }
        add(listOf("targetTest.accounting.window"), Source.RECORD, Unit.DAMAGE, 0)
        add(listOf("targetTest.accounting.rate"), Source.RECORD, Unit.DPS, 0)
        add(listOf("targetTest.refit.dps", "targetTest.chart.peak"), Source.MEASURED, Unit.DPS, 1)
        add(listOf("targetTest.theory.rawDps", "targetTest.theory.rawSustained"), Source.SPECIFICATION, Unit.DPS, 1)
        add(listOf("targetTest.theory.dps", "targetTest.theory.sustained"), Source.ESTIMATE, Unit.DPS, 1)
        add(listOf("targetTest.report.damage", "targetTest.refit.metric.hull", "targetTest.refit.metric.armor", "targetTest.refit.metric.shield"), Source.MEASURED, Unit.DAMAGE, 0)
        add(listOf("targetTest.report.empPerSecond"), Source.MEASURED, Unit.EMP_PER_SECOND, 1)
        add(listOf("targetTest.report.empTotal", "targetTest.refit.metric.emp"), Source.MEASURED, Unit.EMP, 0)
        add(listOf("targetTest.refit.kill"), Source.MEASURED, Unit.SECONDS, -1)
        add(listOf(
            "targetTest.air.interceptPercent", "targetTest.air.includingLate",
            "targetTest.accuracy.percent", "targetTest.accuracy.beam"
        ), Source.MEASURED, Unit.PERCENT, 1, Graphic.PROPORTION)
        add(listOf("targetTest.report.attainment"), Source.ESTIMATE, Unit.PERCENT, 0, Graphic.RECORD)
        add(listOf("targetTest.bomber.damage"), Source.MEASURED, Unit.DAMAGE, -1)
        add(listOf("targetTest.theory.damage"), Source.SPECIFICATION, Unit.DAMAGE, 1)
        add(listOf("targetTest.theory.range"), Source.SPECIFICATION, Unit.DISTANCE, 1)
        add(listOf("targetTest.theory.flux"), Source.SPECIFICATION, Unit.FLUX, -1)
        add(listOf("targetTest.theory.ammo"), Source.SPECIFICATION, Unit.COUNT, 1)
        add(listOf("targetTest.theory.reload"), Source.SPECIFICATION, Unit.SECONDS, -1)
        add(listOf("targetTest.refit.firing", "targetTest.refit.settling"), Source.RECORD, Unit.SECONDS, 0, Graphic.RECORD)
        add(listOf(
            "targetTest.refit.ammo", "targetTest.sustain.resets", "targetTest.air.packets",
            "targetTest.air.observed", "targetTest.air.destroyed", "targetTest.air.destroyedAfterLeak",
            "targetTest.air.pending", "targetTest.air.unresolved", "targetTest.air.withdrawn",
            "targetTest.bomber.released", "targetTest.bomber.destroyed", "targetTest.bomber.prevented",
            "targetTest.accuracy.observed", "targetTest.accuracy.hit"
        ), Source.RECORD, Unit.COUNT, 0, Graphic.RECORD)
        add(listOf("targetTest.air.leaked"), Source.MEASURED, Unit.COUNT, -1)
        add(listOf("targetTest.air.lateInterception"), Source.MEASURED, Unit.COUNT, 0)
    }

    /**
     * An unknown key falls back to RECORD, TEXT and RECORD, so format gives it one decimal place.
     */
    fun preset(key: String): Preset = presets[key] ?: Preset(Source.RECORD, Unit.TEXT, Graphic.RECORD)

    /**
     * Null, NaN and infinite values all print as "-". COUNT keys print with no decimals and all
     * others with one, so "targetTest.air.leaked" with 3.6 gives "4" and "targetTest.refit.dps"
     * with 1234.56 gives "1234.6". Locale.ROOT keeps the decimal point a dot.
     */
    fun format(key: String, value: Double?): String {
        if (value == null || !value.isFinite()) return "-"
        val pattern = if (preset(key).unit == Unit.COUNT) "%.0f" else "%.1f"
        return String.format(Locale.ROOT, pattern, value)
    }

    /**
     * Filled by composition: before holds destroyed, late holds destroyedAfterLeak, and leaked
     * holds only the leaks that were never destroyed later.
     */
    data class AirComposition(
        val observed: Int,
        val before: Int,
        val late: Int,
        val leaked: Int,
        val unresolved: Int,
        val pending: Int,
        val withdrawn: Int,
        val closed: Boolean
    )

    /**
     * destroyedAfterLeak is left out of the sum because it is part of leaked. Example: observed
     * 10, destroyed 6, leaked 3, destroyedAfterLeak 1, withdrawn 1 and the rest 0 give a sum of
     * 10, so the result is closed with leaked = 2.
     */
    fun composition(value: TargetTestAirResult): AirComposition {
        val numbers = listOf(
            value.observed, value.destroyed, value.destroyedAfterLeak, value.leaked,
            value.unresolved, value.pending, value.withdrawn
        )
        /**
         * The Int counts are widened to Long so that adding large counts cannot wrap around.
         */
        val sum = value.destroyed.toLong() + value.leaked + value.unresolved + value.pending + value.withdrawn
        // Closed when no count is negative and the outcomes add up to the observed total
        val closed = numbers.all { it >= 0 } && value.destroyedAfterLeak <= value.leaked &&
            sum == value.observed.toLong()
        return AirComposition(
            value.observed, value.destroyed, value.destroyedAfterLeak,
            value.leaked - value.destroyedAfterLeak,
            value.unresolved, value.pending, value.withdrawn,
            closed
        )
    }

    /**
     * Beyond being closed, the result needs at least one observation, no timeout, and nothing
     * pending or unresolved.
     */
    fun complete(value: TargetTestAirResult?) = value != null && value.observed > 0 &&
        composition(value).closed && !value.observationTimedOut && value.pending == 0 && value.unresolved == 0

    /**
     * The non-null assertions hold because complete returns false for null. Both results must also
     * have observed the same number of items.
     */
    fun comparableAir(first: TargetTestAirResult?, second: TargetTestAirResult?) =
        complete(first) && complete(second) && first!!.observed == second!!.observed

    /**
     * Returns null for null input. It recurses into attacks, and the recursion stops when attacks
     * is null. lateIsSubsetOfLeaks checks that 0 ≤ destroyedAfterLeak ≤ leaked.
     */
    fun airFields(value: TargetTestAirResult?): Map<String, Any?>? = value?.let {
        mapOf(
            "observed" to it.observed,
            "closed" to composition(it).closed,
            "complete" to complete(it),
            "lateIsSubsetOfLeaks" to (it.destroyedAfterLeak in 0..it.leaked),
            "attacks" to airFields(it.attacks)
        )
    }

    /**
     * A null value counts as significant. && binds before ||, so a finite, non-negative amount is
     * significant only if it exceeds 1 and is more than 1% of window plus rejected damage, with
     * that total floored at 1. Example: with window damage 1000, a rejected amount of 5 gives
     * 5/1005 ≈ 0.5%, which is not significant, while 20 gives 20/1020 ≈ 2%, which is.
     */
    fun significantRejectedDamage(round: TargetTestRoundResult) = round.rejectedWindowDamage?.let {
        !it.isFinite() || it < 0.0 || it > 1.0 && it / (round.window.damage + it).coerceAtLeast(1.0) > 0.01
    } ?: true

    /**
     * UNKNOWN is checked first, so a null rejected amount gives UNKNOWN rather than the INCOMPLETE
     * that the null default in significantRejectedDamage would produce. INCOMPLETE also results
     * from unexplained hull damage above 1 and above the same 1% share, or from any explicit,
     * non-tail, non-excluded ledger entry with more than 1 damage.
     */
    fun confidence(round: TargetTestRoundResult): Confidence {
        if (round.unknownDamageCoverage || round.rejectedWindowDamage == null ||
            round.windowDps?.isFinite() != true) return Confidence.UNKNOWN
        if (significantRejectedDamage(round) || round.unexplainedHullDamage > 1.0 &&
            round.unexplainedHullDamage / (round.window.damage + round.unexplainedHullDamage).coerceAtLeast(1.0) > 0.01 ||
            round.ledger?.entries?.any {
                it.evidence == TargetTestDamageLedger.Evidence.EXPLICIT && !it.tail && it.excluded == null &&
                    it.channels.damage > 1.0
            } == true) return Confidence.INCOMPLETE
        return Confidence.CALLBACKS
    }

    /**
     * confidence alone accepts a negative finite windowDps, so the range is checked here as well.
     */
    fun valid(round: TargetTestRoundResult) =
        round.windowDps?.takeIf { it.isFinite() && it >= 0.0 } != null && confidence(round) == Confidence.CALLBACKS

    /**
     * rounds.first() throws on an empty list, so at least one round is required; a missing second
     * round becomes null.
     */
    fun overview(result: TargetTestComparisonResult): Overview {
        val first = result.rounds.first()
        val second = result.rounds.getOrElse(1) { null }
        val comparable = second != null && valid(first) && valid(second)
        // A DPS value that is negative or not finite is shown as null. The metric is comparable
        // only when a second round exists and both rounds are valid.
        val primary = TargetTestReportMetric(
            "targetTest.refit.dps",
            first.windowDps?.takeIf { it.isFinite() && it >= 0.0 },
            second?.windowDps?.takeIf { it.isFinite() && it >= 0.0 },
            comparable = comparable
        )
        val secondary = mutableListOf<TargetTestReportMetric>()
        // In a moving profile, each accuracy metric is added only if at least one round has that
        // percentage. No comparable argument is passed for these metrics.
        if (result.plan.profile.moving) {
            val firstAccuracy = first.accuracy
            val secondAccuracy = second?.accuracy
            if (firstAccuracy?.projectilePercent != null || secondAccuracy?.projectilePercent != null) {
                secondary += TargetTestReportMetric(
                    "targetTest.accuracy.percent", firstAccuracy?.projectilePercent,
                    secondAccuracy?.projectilePercent
                )
            }
            if (firstAccuracy?.beamPercent != null || secondAccuracy?.beamPercent != null) {
                secondary += TargetTestReportMetric(
                    "targetTest.accuracy.beam", firstAccuracy?.beamPercent, secondAccuracy?.beamPercent
                )
            }
        } else {
            // In a stationary profile, window damage is always added and shares the DPS
            // comparability.
            secondary += TargetTestReportMetric(
                "targetTest.report.damage", first.window.damage, second?.window?.damage,
                comparable = comparable
            )
            // Kill time is comparable only when both rounds recorded one and the rounds are
            // otherwise comparable.
            if (first.killSeconds != null || second?.killSeconds != null) {
                secondary += TargetTestReportMetric(
                    "targetTest.refit.kill", first.killSeconds?.toDouble(), second?.killSeconds?.toDouble(),
                    comparable = comparable && first.killSeconds != null && second?.killSeconds != null
                )
            }
        }
        // The secondary list is capped at two entries.
        return Overview(primary, secondary.take(2))
    }

    data class Overview(val primary: TargetTestReportMetric, val secondary: List<TargetTestReportMetric>)
}
