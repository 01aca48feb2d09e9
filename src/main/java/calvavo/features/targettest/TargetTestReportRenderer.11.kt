/*
 * Builds the text of a target-test report: air-defense summary cards and detail rows for sides A
 * and B, per-channel damage metrics, ammo text, explanation lists, mod-accounting lookups and
 * theoretical damage-multiplier strings. Warnings, headings and the leader line are written
 * straight into the given tooltip, while cards and metric lists are returned for the caller to lay
 * out. When plan.single is set, only side A is reported, and a metric is marked comparable only in
 * a comparison whose data also passes the comparability check. Missing values fall back to "—" or
 * a localized placeholder.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.DamageType
import com.fs.starfarer.api.ui.TooltipMakerAPI
import calvavo.game.ui.NativeControls
import calvavo.localization.I18n
import calvavo.ui.style.UiPalette
import java.util.Locale
import kotlin.math.abs

internal class TargetTestReportRenderer(
    private val cards: LinkedHashMap<String, TargetTestReportCardUi>,
    private val scaleValue: (Float) -> Float,
    private val suggestEvaluation: () -> Unit,
) {
    /**
     * Uses the result's own ratio text, or the localized "no threats" text when that side has no
     * air result.
     */
    private fun airCardRatio(value: TargetTestAirResult?, late: Boolean = false) =
        value?.ratio(late) ?: I18n.text("targetTest.air.noThreats")

    /**
     * Writes the sample-mismatch, per-side completeness and leader paragraphs into tip as side
     * effects. The returned card keeps at most three metrics.
     */
    private fun airCard(
        plan: TargetTestSelection.Confirmed,
        tip: TooltipMakerAPI,
        title: String,
        airA: TargetTestAirResult?,
        airB: TargetTestAirResult?,
        extras: List<TargetTestReportMetric> = emptyList(),
    ): TargetTestReportCard {
        // Every metric is marked comparable only outside single mode and only when comparableAir
        // accepts both results. The card's leader line depends on this flag.
        var metrics = listOf(
            TargetTestReportMetric(
                "targetTest.air.interceptPercent",
                airA?.interceptPercent,
                airB?.interceptPercent,
                airCardRatio(airA),
                airCardRatio(airB),
                !plan.single && TargetTestReportPresentation.comparableAir(airA, airB),
            ),
        ) + TargetTestReportMetric(
            "targetTest.air.lateInterception",
            airA?.lateInterceptions?.toDouble(),
            airB?.lateInterceptions?.toDouble(),
            comparable = !plan.single && TargetTestReportPresentation.comparableAir(airA, airB),
        )
        // Leaks that were not caught late, per side
        val leaks = Pair(
            (airA?.leaked ?: 0) - (airA?.lateInterceptions ?: 0),
            (airB?.leaked ?: 0) - (airB?.lateInterceptions ?: 0),
        )
        // The leak row is added only when at least one side has uncaught leaks. When it is added,
        // it fills the third slot.
        if (leaks.first > 0 || leaks.second > 0) {
            metrics = metrics + TargetTestReportMetric(
                "targetTest.air.leaked",
                leaks.first.toDouble(),
                leaks.second.toDouble(),
                comparable = !plan.single && TargetTestReportPresentation.comparableAir(airA, airB),
            )
        }
        // Differing observed counts mean the two sides saw different samples, so the card is
        // prefixed with a warning.
        if (!plan.single && airA != null && airB != null && airA.observed != airB.observed) {
            NativeControls.paragraph(
                tip,
                "${I18n.text(title)} · ${I18n.text("targetTest.report.sampleMismatch")}",
                color = UiPalette.reportWarning(),
            )
        }
        // Index 0 is side A and index 1 is side B. An unclosed composition takes precedence over
        // the partial warning, so at most one warning is shown per side.
        listOf(airA, airB).forEachIndexed { side, air ->
            if (air == null || plan.single && side == 1) return@forEachIndexed
            val prefix = "${I18n.text(title)} · ${if (side == 0) "A" else "B"} · "
            if (!TargetTestReportPresentation.composition(air).closed) {
                NativeControls.paragraph(
                    tip,
                    "$prefix${I18n.text("targetTest.report.unclosed")}",
                    color = UiPalette.detailChange(-1),
                )
            } else if (air.unresolved > 0 || air.pending > 0) {
                NativeControls.paragraph(
                    tip,
                    "$prefix${I18n.text("targetTest.report.partial")}",
                    color = UiPalette.reportWarning(),
                )
            }
        }
        // The leader line uses the first metric, the intercept percentage. Its delta sign picks
        // the side: a positive delta names A, otherwise B. An absolute delta below 0.05 is
        // reported as a tie.
        if (!plan.single && metrics.first().comparable) {
            val delta = metrics.first().delta ?: 0.0
            NativeControls.paragraph(
                tip,
                I18n.text(
                    if (abs(delta) < 0.05) "targetTest.report.tie" else "targetTest.report.leading",
                    "side" to if (delta > 0.0) "A" else "B",
                    "metric" to I18n.text(title),
                    "delta" to shown(abs(delta)),
                ),
                color = UiPalette.reportValue(),
            )
        }
        // Extras are kept only when either side is non-null and non-zero. They are appended after
        // the base metrics, so take(3) drops them when the leak row is already present, since that
        // makes three base rows.
        metrics = metrics + extras.filter { (it.a ?: 0.0) != 0.0 || (it.b ?: 0.0) != 0.0 }
        return TargetTestReportCard(title, metrics.take(3))
    }

    private fun airDetails(
        plan: TargetTestSelection.Confirmed,
        tip: TooltipMakerAPI,
        width: Float,
        title: String,
        airA: TargetTestAirResult?,
        airB: TargetTestAirResult?,
        aircraft: Boolean,
    ) {
        // The bomber and missile labels apply only to aircraft details. The profile's bomber flag
        // chooses between them.
        val bombers = aircraft && plan.profile.bomber
        val missiles = aircraft && !plan.profile.bomber
        // When the details are not for aircraft and the profile has a wing, the first row is
        // labelled as bombers released instead of packets.
        val rows = listOf(
            (if (!aircraft && plan.profile.wing != null) "targetTest.bomber.released" else "targetTest.air.packets") to
                TargetTestAirResult::packets,
            "targetTest.air.observed" to TargetTestAirResult::observed,
            (if (bombers) "targetTest.bomber.destroyed" else "targetTest.air.destroyed") to
                TargetTestAirResult::destroyed,
            "targetTest.air.unresolved" to TargetTestAirResult::unresolved,
            "targetTest.air.pending" to TargetTestAirResult::pending,
            "targetTest.air.withdrawn" to TargetTestAirResult::withdrawn,
        ) + if (missiles) {
            listOf("targetTest.air.destroyedAfterLeak" to TargetTestAirResult::destroyedAfterLeak)
        } else {
            emptyList()
        }
        reportHeading(tip, I18n.text(title), TargetTestSpacing.contentGap)
        // A null side yields a null value, and null != 0.0 holds, so a missing side keeps every
        // row. Only rows that are zero on both sides are dropped.
        statisticRows(tip, width, rows.map { (key, value) ->
            TargetTestReportMetric(
                key,
                airA?.let { value(it).toDouble() },
                airB?.let { value(it).toDouble() },
            )
        }.filter { it.a != 0.0 || it.b != 0.0 })
    }

    /**
     * Builds hull, armor, shield and emp rows from whichever channel set the value selector
     * extracts from each round.
     */
    private fun channelMetrics(
        a: TargetTestRoundResult,
        b: TargetTestRoundResult,
        plan: TargetTestSelection.Confirmed,
        value: (TargetTestRoundResult) -> TargetTestChannels,
    ): List<TargetTestReportMetric> = listOf(
        "targetTest.refit.metric.hull" to TargetTestChannels::hull,
        "targetTest.refit.metric.armor" to TargetTestChannels::armor,
        "targetTest.refit.metric.shield" to TargetTestChannels::shield,
        "targetTest.refit.metric.emp" to TargetTestChannels::emp,
    ).map { (key, number) ->
        TargetTestReportMetric(key, number(value(a)), number(value(b)))
    }.filter { it.a != 0.0 || !plan.single && it.b != 0.0 }

    /**
     * Formats consumed ammo with the start and end counts, for example "3 (10 -> 7)".
     */
    private fun ammo(r: TargetTestRoundResult) =
        if (r.usesAmmo) "${r.ammoConsumed} (${r.initialAmmo} -> ${r.endingAmmo})"
        else I18n.text("targetTest.refit.noAmmo")

    /**
     * Both the label and the explanation in each row are I18n keys and are resolved here.
     */
    private fun explanations(
        tip: TooltipMakerAPI,
        width: Float,
        title: String,
        rows: List<Pair<String, String>>,
    ) {
        reportHeading(tip, I18n.text(title), TargetTestSpacing.contentGap)
        NativeControls.descriptions(
            tip,
            rows.map { (label, explanation) ->
                NativeControls.PropertyRow(
                    I18n.text(label),
                    I18n.text(explanation),
                    UiPalette.reportValue(),
                )
            },
            width,
        )
    }

    /**
     * Finds the accounting record for the same rule id in the given side's round. The result is
     * null when that round or that rule is absent.
     */
    private fun accountingRecord(
        result: TargetTestComparisonResult,
        entry: TargetTestAccountingRules.Record,
        side: Int,
    ) = result.rounds.getOrNull(side)?.modAccounting
        ?.firstOrNull { it.rule.id == entry.rule.id }

    /**
     * A null record and any status not listed here both map to the unknown label.
     */
    private fun accountingQuality(record: TargetTestAccountingRules.Record?) =
        I18n.text(when (record?.status) {
            TargetTestAccountingRules.Status.OBSERVED -> "targetTest.accounting.observed"
            TargetTestAccountingRules.Status.INCOMPLETE -> "targetTest.accounting.incomplete"
            TargetTestAccountingRules.Status.CONFLICT -> "targetTest.accounting.conflict"
            else -> "targetTest.accounting.unknown"
        })

    /**
     * Air-defense profiles keep the raw values. With neither armor nor efficiency known, the
     * armor, shield and total figures are cleared rather than computed against a guessed target.
     * Otherwise a missing armor value counts as 0.
     */
    private fun adjustTheory(
        profile: TargetTestProfile,
        armor: Float?,
        efficiency: Float?,
        value: TargetTestTheory.Values?,
    ) = when {
        value == null -> null
        profile.airDefense -> value
        armor == null && efficiency == null -> value.copy(armor = null, shield = null, total = null)
        else -> value.against(armor ?: 0f, efficiency)
    }

    /**
     * Yields the final-multiplier text of the defended total, or "—" when there are no values or
     * no total.
     */
    private fun compactSetupChange(
        armor: Float?,
        efficiency: Float?,
        value: TargetTestTheory.Values?,
    ) = value?.defense(armor ?: 0f, efficiency)?.total
        ?.let { finalMultiplier(it) } ?: "—"

    /**
     * Returns null unless at least one of armor or efficiency is known.
     */
    private fun theoryFactors(
        armor: Float?,
        efficiency: Float?,
        values: TargetTestTheory.Values?,
    ) = values?.takeIf { armor != null || efficiency != null }?.defense(armor ?: 0f, efficiency)

    /**
     * Shows a multiplier as a signed percentage change, so 1.125 gives "+12.5%" and 0.9 gives
     * "-10.0%". Locale.ROOT keeps the decimal point fixed.
     */
    private fun theoryPercent(value: Double?) =
        value?.let { String.format(Locale.ROOT, "%+.1f%%", (it - 1.0) * 100.0) } ?: "—"

    /**
     * The numeric fields stay null, so only the text is shown. The total effect is shown as a
     * final multiplier and every other factor as a percentage.
     */
    private fun theoryEffect(key: String, a: Double?, b: Double?) = TargetTestReportMetric(
        key,
        null,
        null,
        textA = if (key == "targetTest.theory.totalEffect") finalMultiplier(a) else theoryPercent(a),
        textB = if (key == "targetTest.theory.totalEffect") finalMultiplier(b) else theoryPercent(b),
    )

    /**
     * Damage types not listed here share the "other" label, and null values give "—".
     */
    private fun theoryType(values: TargetTestTheory.Values?) = values?.let {
        I18n.text(when (it.damageType) {
            DamageType.KINETIC -> "details.damage.kinetic"
            DamageType.HIGH_EXPLOSIVE -> "details.damage.high_explosive"
            DamageType.FRAGMENTATION -> "details.damage.fragmentation"
            DamageType.ENERGY -> "details.damage.energy"
            else -> "details.damage.other"
        })
    } ?: "—"
}
