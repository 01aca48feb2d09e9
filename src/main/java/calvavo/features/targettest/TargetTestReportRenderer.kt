/*
 * Builds localized text for a target-test comparison report from a confirmed plan, holding the
 * draft, optional result, report page choice, notes flag, geometry and an observe callback. The
 * conditions line picks air or refit phrasing from plan flags, and the details getter tracks which
 * report page is shown.
 */
package calvavo.features.targettest

import calvavo.localization.I18n
import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.TooltipMakerAPI
import calvavo.game.ui.NativeControls
import calvavo.ui.layout.GameWindowLayout
import calvavo.ui.style.UiPalette
import java.util.Locale
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.Alignment
import com.fs.starfarer.api.ui.LabelAPI
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.style.Typography
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import calvavo.geometry.LayoutRect
import com.fs.starfarer.api.ui.CustomPanelAPI
import java.awt.Color
import calvavo.ui.layout.NativeFlowBoxLayout
import com.fs.starfarer.api.combat.DamageType

internal class TargetTestReportRenderer(
    private val draft: TargetTestComparison,
    private val result: TargetTestComparisonResult?,
    private val reportPage: TargetTestRefitDialog.ReportCommand,
    private val showNotes: Boolean,
    private val reportGeometry: MutableList<Map<String, Any?>>,
    private val observe: (String, Map<String, Any?>) -> Unit,
) {
    private fun conditionsText(plan: TargetTestSelection.Confirmed): String =
        if (plan.profile.airDefense && plan.settings.airCountMode) {
            val scale = if (plan.profile.wing != null) {
                // With a wing, the count depends only on saturation: 2 when saturated, otherwise
                // 1.
                I18n.text("targetTest.air.wingScale", "count" to if (plan.settings.saturation) 2 else 1)
            } else if (plan.settings.saturation) {
                // Without a wing, saturation reports the wave count instead of the threat count.
                I18n.text("targetTest.custom.waveScale", "count" to plan.settings.waveCount)
            } else {
                I18n.text("targetTest.air.count", "count" to plan.settings.threatCount)
            }
            I18n.text(
                "targetTest.air.conditions",
                "target" to if (plan.profile == TargetTestProfile.SUSTAINED) I18n.text(plan.target.labelKey) else plan.profile.displayName(),
                "distance" to plan.distance.toInt(),
                "scale" to scale,
            )
        } else {
            I18n.text(
                "targetTest.refit.conditions",
                "target" to if (plan.profile == TargetTestProfile.SUSTAINED) I18n.text(plan.target.labelKey) else plan.profile.displayName(),
                "distance" to plan.distance.toInt(),
                "seconds" to plan.samples[0].firingSeconds.toInt(),
            )
        }

    /**
     * True only for the DETAILS page.
     */
    private val showDamageDetails: Boolean get() = reportPage == TargetTestRefitDialog.ReportCommand.DETAILS

    companion object {
        /**
         * A failed spec lookup falls back to the raw id, and a null id shows the unset text.
         */
        fun weaponName(id: String?): String =
            id?.let { runCatching { Global.getSettings().getWeaponSpec(it).weaponName }.getOrDefault(it) }
                ?: I18n.text("targetTest.refit.unset")

        /**
         * For example, 1.25 gives "×125.0%", while null or non-finite input gives "—".
         */
        private fun finalMultiplier(value: Double?): String =
            value?.takeIf { it.isFinite() }?.let { "×" + String.format(Locale.ROOT, "%.1f%%", it * 100.0) } ?: "—"

        /**
         * Locale.ROOT keeps a dot as the decimal separator whatever the game's locale; null gives
         * "-".
         */
        private fun shown(value: Double?): String =
            value?.let { String.format(Locale.ROOT, "%.1f", it) } ?: "-"
    }

    // ---- from TargetTestReportRenderer.2.kt
    // Draws the comparison report for the page selected in reportPage.
    fun renderResult(tip: TooltipMakerAPI, width: Float, result: TargetTestComparisonResult) {
        // plan holds the settings, profile, samples, theory and target that the page-specific
        // sections read. rounds holds the measured outcome for each side.
        val plan = result.plan
        // The rounds list must have at least one entry: an empty list makes this index throw
        // before anything is drawn.
        val a = result.rounds[0]
        // A single-weapon run has no second round; an empty placeholder stands in for side B.
        val b = result.rounds.getOrNull(1) ?: TargetTestRoundResult("", TargetTestChannels(0.0, 0.0, 0.0, 0.0), TargetTestChannels(0.0, 0.0, 0.0, 0.0), 0f, 0f, false, 0, 0, null)
        // Unsupported rules are gathered from both rounds, and flatMap keeps round A first. They
        // are then deduplicated by channel, so a rule reported by A and by B on the same channel
        // prints only once, using A's record. Each rule's label and optional reason are shown in
        // the critical color when its emphasis is "critical" and in the warning color otherwise.
        result.rounds.flatMap { it.modAccounting }.filter { it.rule.kind == "unsupported" }
            .distinctBy { it.rule.channel }
            .forEach { record ->
                val color = if (record.rule.emphasis == "critical") UiPalette.reportCritical() else UiPalette.reportWarning()
                NativeControls.paragraph(tip, record.rule.label(I18n.locale), color = color)
                record.rule.reason(I18n.locale)?.let { NativeControls.paragraph(tip, it, color = color) }
            }
        // The test-conditions note opens the common block on every page, before any page-specific
        // content.
        NativeControls.paragraph(tip, conditionsText(plan), color = UiPalette.reportNote())
        // The timeout notice appears once if any round's air observation timed out. Rounds without
        // air data, where air is null, count as not timed out.
        if (result.rounds.any { it.air?.observationTimedOut == true }) NativeControls.paragraph(tip, I18n.text("targetTest.air.timeout"), color = UiPalette.detailChange(-1))
        // The estimate notice needs both conditions: the profile must support a target system, and
        // the setting must have it enabled.
        if (plan.profile.supportsTargetSystem && plan.settings.targetSystem) {
            NativeControls.paragraph(tip, I18n.text("targetTest.system.estimateNotice"), color = UiPalette.reportWarning())
        }
        // On pages other than OVERVIEW, air-defense runs get an attack-angle line and a saturation
        // line. The saturation line picks the wings or missiles wording from whether the profile
        // has a wing, and its on or off wording from the saturation setting.
        if (plan.profile.airDefense && reportPage != TargetTestRefitDialog.ReportCommand.OVERVIEW) {
            NativeControls.paragraph(tip, I18n.text("targetTest.angle.result", "angle" to I18n.text(plan.attackAngle.labelKey)))
            NativeControls.paragraph(tip, I18n.text("targetTest.air.saturation") + " · " +
                I18n.text(if (plan.profile.wing != null) "targetTest.air.wingsOption" else "targetTest.air.missilesOption") + " · " +
                I18n.text(if (plan.settings.saturation) "targetTest.air.saturationOn" else "targetTest.air.saturationOff"))
        }
        // On DETAILS, any rejected value on either side prints the warning. On other pages it
        // prints only for non-air runs where a side's rejected damage counts as significant. For
        // example, A with 2 rejected values and B with 0 shows "2" and "0" on DETAILS, but on
        // OVERVIEW it shows only if significantRejectedDamage says so.
        if ((reportPage == TargetTestRefitDialog.ReportCommand.DETAILS && (a.rejectedDamageValues > 0 || b.rejectedDamageValues > 0)) ||
            (!plan.profile.airDefense && (TargetTestReportPresentation.significantRejectedDamage(a) || TargetTestReportPresentation.significantRejectedDamage(b)))) {
            NativeControls.paragraph(tip, I18n.text("targetTest.sustain.invalid", "a" to a.rejectedDamageValues, "b" to b.rejectedDamageValues))
        }
        // The origin line is shown only on DETAILS and only for profiles with a custom name. The
        // id used is the first non-null of missile, wing and variant.
        if (reportPage == TargetTestRefitDialog.ReportCommand.DETAILS && plan.profile.customName != null) {
            val id = plan.profile.missile ?: plan.profile.wing ?: plan.profile.variant
            NativeControls.paragraph(tip, I18n.text("targetTest.compatibility.origin", "id" to id, "source" to TargetTestCompatibility.source(plan.profile)))
        }
        // DETAILS always states both sides' confidence. Other pages state it only when some
        // round's confidence differs from CALLBACKS. The placeholder B round also gets a
        // confidence key computed.
        if (reportPage == TargetTestRefitDialog.ReportCommand.DETAILS ||
            result.rounds.any { TargetTestReportPresentation.confidence(it) != TargetTestReportPresentation.Confidence.CALLBACKS }) {
            NativeControls.paragraph(tip, I18n.text("targetTest.compatibility.confidence",
                "a" to I18n.text(TargetTestReportPresentation.confidence(a).key),
                "b" to I18n.text(TargetTestReportPresentation.confidence(b).key)))
        }
        // The OVERVIEW branch starts here and returns at its end, so nothing below it runs for
        // this page.
        if (reportPage == TargetTestRefitDialog.ReportCommand.OVERVIEW) {
            // A bounded-tail notice is written for each round whose tail was truncated. The side
            // letter comes from the index, with 0 giving A, and the notice reports that side's
            // settling seconds and leftover residual count.
            result.rounds.forEachIndexed { sideIndex, side ->
                if (side.tailTruncated) NativeControls.paragraph(tip, I18n.text(
                    "targetTest.refit.boundedTail",
                    "side" to if (sideIndex == 0) "A" else "B",
                    "seconds" to shown(side.settlingSeconds.toDouble()),
                    "count" to side.tailResiduals
                ))
            }
            // A missing ledger counts as 0.0, so the excluded-damage note appears only when a real
            // ledger on either side has positive excluded damage.
            if ((a.ledger?.excludedDamage() ?: 0.0) > 0.0 || (b.ledger?.excludedDamage() ?: 0.0) > 0.0) {
                NativeControls.paragraph(tip, I18n.text("targetTest.ledger.excludedNotice"), color = UiPalette.reportNote())
            }
            // The same null-as-zero rule applies to EXPLICIT evidence, which triggers a
            // warning-colored notice instead of a plain note.
            if ((a.ledger?.evidence(TargetTestDamageLedger.Evidence.EXPLICIT) ?: 0.0) > 0.0 ||
                (b.ledger?.evidence(TargetTestDamageLedger.Evidence.EXPLICIT) ?: 0.0) > 0.0) {
                NativeControls.paragraph(tip, I18n.text("targetTest.ledger.extraNotice"), color = UiPalette.reportWarning())
            }
            // Each sample that is not native point defense gets a warning, labelled A or B by its
            // position in plan.samples.
            if (plan.profile.airDefense) {
                plan.samples.forEachIndexed { sideIndex, sample ->
                    if (!sample.nativePointDefense) NativeControls.paragraph(tip, I18n.text(
                        "targetTest.air.nonPdWarning",
                        "side" to if (sideIndex == 0) "A" else "B",
                        "weapon" to sample.weaponId
                    ), color = UiPalette.detailChange(-1))
                }
            }
            if (plan.profile.airDefense) {
                // The count card's title depends on the profile: aircraft for wing profiles,
                // launches for SABOT and ordnance otherwise. DETAILS repeats this same choice.
                val countTitle = when {
                    plan.profile.wing != null -> "targetTest.air.aircraftTitle"
                    plan.profile == TargetTestProfile.SABOT -> "targetTest.air.launchTitle"
                    else -> "targetTest.air.ordnanceTitle"
                }
                // Bomber profiles add a prevented-launches metric to the count card. A side
                // without air data gives a null value for that metric.
                val extra = if (plan.profile.bomber) listOf(TargetTestReportMetric("targetTest.bomber.prevented",
                    a.air?.preventedLaunches?.toDouble(), b.air?.preventedLaunches?.toDouble())) else emptyList()
                val cards = mutableListOf(airCard(plan, tip, countTitle,
                    a.air, b.air, extra))
                // Wing profiles add a second card for what the aircraft launched, using the wing's
                // attack stats and attack damage. It is titled launches for LONGBOW and ordnance
                // for others.
                if (plan.profile.wing != null) {
                    val interceptTitle = if (plan.profile == TargetTestProfile.LONGBOW)
                        "targetTest.air.launchTitle" else "targetTest.air.ordnanceTitle"
                    cards.add(airCard(plan, tip, interceptTitle,
                        a.air?.attacks, b.air?.attacks,
                        listOf(TargetTestReportMetric("targetTest.bomber.damage",
                            a.air?.attackDamage?.toDouble(), b.air?.attackDamage?.toDouble()))))
                }
                // With a wing, warhead stats sit one level deeper, under the aircraft's attacks.
                // Without a wing, the attacks object itself is the warhead level. The warhead card
                // is added only if either side has it.
                val warheadA = if (plan.profile.wing != null) a.air?.attacks?.attacks else a.air?.attacks
                val warheadB = if (plan.profile.wing != null) b.air?.attacks?.attacks else b.air?.attacks
                if (warheadA != null || warheadB != null) cards.add(airCard(plan, tip, "targetTest.air.warheadTitle",
                    warheadA, warheadB))
                // All collected air cards are laid out together in a single call.
                reportCards(tip, width, cards)
            } else {
                // Non-air runs show a single card for the primary overview metric.
                val overview = TargetTestReportPresentation.overview(result)
                reportCards(tip, width, listOf(TargetTestReportCard(overview.primary)))
                // The signed difference line is skipped for single-weapon runs and for metrics
                // marked not comparable. A null delta prints as an em dash. Locale.ROOT keeps the
                // decimal point as a dot, so a delta of 3.456 shows as "+3.5" and -0.04 shows as
                // "-0.0".
                if (!plan.single && overview.primary.comparable) {
                    val signed = overview.primary.delta?.let { String.format(Locale.ROOT, "%+.1f", it) } ?: "—"
                    NativeControls.paragraph(tip, I18n.text(
                        "targetTest.report.comparisonDifference",
                        "metric" to I18n.text(overview.primary.key),
                        "delta" to signed
                    ), color = UiPalette.detailChange(overview.primary.change))
                }
            }
            // The DPS chart is drawn only for non-air runs where at least one round has a DPS
            // series.
            if (!plan.profile.airDefense && result.rounds.any { it.dpsSeries.isNotEmpty() }) {
                reportHeading(tip, I18n.text("targetTest.chart.title"), TargetTestSpacing.contentGap)
                // The chart height is 42% of the resolved game window height, clamped to the range
                // 320 to 420. For example, a window 900 high gives 378, 1200 gives 420, and 600
                // gives 320.
                val chart = TargetTestDpsChart(
                    width,
                    (GameWindowLayout.resolve(Global.getSettings()).height * 0.42f).coerceIn(320f, 420f)
                )
                // The time axis spans the longer firing time of the two rounds. When there is no
                // second round, side B is drawn with an empty series, null window damage, zero
                // firing seconds and the bare label "B".
                chart.update(
                    result.rounds[0].dpsSeries,
                    result.rounds.getOrNull(1)?.dpsSeries.orEmpty(),
                    result.rounds.maxOf { it.firingSeconds },
                    result.rounds[0].window.damage,
                    result.rounds.getOrNull(1)?.window?.damage,
                    result.rounds[0].firingSeconds,
                    result.rounds.getOrNull(1)?.firingSeconds ?: 0f,
                    "A " + weaponName(result.rounds[0].weaponId),
                    result.rounds.getOrNull(1)?.let { "B " + weaponName(it.weaponId) } ?: "B"
                )
                // The chart panel is added as a measured custom element, so the tooltip reserves
                // its height.
                NativeControls.addMeasuredCustom(tip, chart.panel, TargetTestSpacing.contentGap)
            }
            if (!plan.profile.airDefense) {
                // The secondary metrics come from a fresh overview computation, which is separate
                // from the one used for the primary card.
                cards(tip, width, TargetTestReportPresentation.overview(result).secondary)
                // The EMP line appears only if either side dealt window EMP. A single run prints
                // only A's value, and a comparison prints both values.
                if (a.window.emp > 0.0 || b.window.emp > 0.0) {
                    val emp = if (plan.single) "${I18n.text("targetTest.refit.metric.emp")} ${shown(a.window.emp)}"
                    else I18n.text("targetTest.report.empReadout", "a" to shown(a.window.emp), "b" to shown(b.window.emp))
                    NativeControls.paragraph(tip, emp, color = UiPalette.reportNote())
                }
            }
            if (plan.profile.moving) {
                NativeControls.paragraph(tip, I18n.text("targetTest.accuracy.hint"), color = UiPalette.reportNote())
            }
            // The skipped-tail note is suppressed only for air-defense runs in count mode. This
            // reads the first sample, so plan.samples must not be empty. DETAILS uses the same
            // condition to add its scenario note.
            if ((!plan.profile.airDefense || !plan.settings.airCountMode) && !plan.samples[0].observeTail) {
                NativeControls.paragraph(tip, I18n.text("targetTest.tail.skipped"), color = UiPalette.reportNote())
            }
            return
        }
        // The ANALYSIS branch is an air interception analysis for air-defense runs. For other runs
        // it describes motion, mount, theory and accounting, and then returns.
        if (reportPage == TargetTestRefitDialog.ReportCommand.ANALYSIS) {
            if (plan.profile.airDefense) {
                renderInterceptionAnalysis(tip, width, result)
            } else {
                // Moving profiles describe the flyby. Native-AI trajectories name only the hull,
                // worded for waypoints or for free AI motion. Scripted paths also give the path
                // label and the resolved flyby speed.
                if (plan.profile.moving) NativeControls.paragraph(tip,
                    if (plan.settings.trajectory.nativeAI) {
                        val key = if (plan.settings.trajectory == TargetTestTrajectory.AI_WAYPOINT) "targetTest.report.aiWaypoint" else "targetTest.report.aiMotion"
                        I18n.text(key, "hull" to plan.settings.flybyHull.displayName())
                    } else
                        I18n.text("targetTest.report.motion",
                            "hull" to plan.settings.flybyHull.displayName(),
                            "path" to I18n.text(plan.settings.trajectory.labelKey),
                            "speed" to plan.settings.resolvedFlybySpeed()))
                // The mount note states whether the weapon kept its original mount or used the
                // standard one.
                NativeControls.paragraph(tip, I18n.text(
                    if (plan.settings.originalMount) "targetTest.settings.originalMount" else "targetTest.settings.standardMount"
                ))
                // The theory block is built from the plan's theory, profile, target and settings,
                // and the accounting summary follows it.
                renderTheory(tip, width, plan.theory, plan.profile, plan.target, plan.settings)
                renderAccountingSummary(tip, width, result)
                if (plan.profile.airDefense) NativeControls.paragraph(tip, I18n.text("targetTest.air.percentHint"), color = UiPalette.reportNote())
            }
            return
        }
        // DETAILS is the last page handled, so no return is needed. Its air-defense cards mirror
        // the OVERVIEW choice of titles and warhead level.
        if (reportPage == TargetTestRefitDialog.ReportCommand.DETAILS) {
            if (plan.profile.airDefense) {
                val countTitle = when {
                    plan.profile.wing != null -> "targetTest.air.aircraftTitle"
                    plan.profile == TargetTestProfile.SABOT -> "targetTest.air.launchTitle"
                    else -> "targetTest.air.ordnanceTitle"
                }
                // The final flag asks for aircraft-specific rendering only on the count section of
                // wing profiles. The intercept and warhead sections always pass false.
                airDetails(plan, tip, width, countTitle, a.air, b.air,
                    plan.profile.wing != null)
                if (plan.profile.wing != null) {
                    val interceptTitle = if (plan.profile == TargetTestProfile.LONGBOW)
                        "targetTest.air.launchTitle" else "targetTest.air.ordnanceTitle"
                    airDetails(plan, tip, width, interceptTitle,
                        a.air?.attacks, b.air?.attacks, false)
                }
                val warheadA = if (plan.profile.wing != null) a.air?.attacks?.attacks else a.air?.attacks
                val warheadB = if (plan.profile.wing != null) b.air?.attacks?.attacks else b.air?.attacks
                if (warheadA != null || warheadB != null) {
                    airDetails(plan, tip, width, "targetTest.air.warheadTitle",
                        warheadA, warheadB, false)
                }
            }
            // The exposure cards cover kill time, target resets and peak DPS. Kill time is null
            // when a side has none. Peak DPS uses maxOfOrNull, so an empty series gives null
            // instead of throwing.
            val exposure = listOf(
                TargetTestReportMetric("targetTest.refit.kill", a.killSeconds?.toDouble(), b.killSeconds?.toDouble()),
                TargetTestReportMetric("targetTest.sustain.resets", a.targetResets.toDouble(), b.targetResets.toDouble()),
                TargetTestReportMetric("targetTest.chart.peak", a.dpsSeries.maxOfOrNull { it.dps }, b.dpsSeries.maxOfOrNull { it.dps }))
            cards(tip, width, exposure)
            reportHeading(tip, I18n.text("targetTest.refit.window"), TargetTestSpacing.contentGap)
            // The window channel metrics are always shown. The tail section below appears only
            // when some round has tail damage or tail EMP above zero, and it uses the same metric
            // builder with a different selector.
            cards(tip, width, channelMetrics(a, b, plan) { it.window })
            if (result.rounds.any { it.tail.damage > 0.0 || it.tail.emp > 0.0 }) {
                reportHeading(tip, I18n.text("targetTest.refit.tail"), TargetTestSpacing.contentGap)
                cards(tip, width, channelMetrics(a, b, plan) { it.tail })
            }
            reportHeading(tip, I18n.text("targetTest.refit.timing"), TargetTestSpacing.contentGap)
            // The ammo metric is null for a side whose weapon does not use ammo. The formatted
            // ammo text for each side is passed alongside the numbers.
            val timing = listOf(
                TargetTestReportMetric("targetTest.refit.firing", a.firingSeconds.toDouble(), b.firingSeconds.toDouble()),
                TargetTestReportMetric("targetTest.refit.settling", a.settlingSeconds.toDouble(), b.settlingSeconds.toDouble()),
                TargetTestReportMetric("targetTest.refit.ammo",
                    a.ammoConsumed.takeIf { a.usesAmmo }?.toDouble(), b.ammoConsumed.takeIf { b.usesAmmo }?.toDouble(),
                    ammo(a), ammo(b))
            )
            cards(tip, width, timing)
            // The base-attribute section appears when the theory exists and has either entry.
            val theory = plan.theory
            if (theory?.a != null || theory?.b != null) {
                reportHeading(tip, I18n.text("targetTest.report.baseAttributes"), TargetTestSpacing.contentGap)
                // Each row pairs a label key with an extractor lambda. Each extractor is applied
                // to theory.a and theory.b through let, so a missing entry yields null. Rows where
                // both values are null are dropped.
                val baseRows = listOf(
                    "targetTest.theory.range" to { x: TargetTestTheory.Values -> x.range },
                    "targetTest.theory.flux" to { x: TargetTestTheory.Values -> x.flux },
                    "targetTest.theory.ammo" to { x: TargetTestTheory.Values -> x.ammo },
                    "targetTest.theory.reload" to { x: TargetTestTheory.Values -> x.reload }
                ).map { (key, value) ->
                    TargetTestReportMetric(key, theory?.a?.let(value), theory?.b?.let(value))
                }.filter { it.a != null || it.b != null }
                cards(tip, width, baseRows)
            }
            // Counter-kind accounting records get a section when showDamageDetails is set and some
            // round has at least one such record.
            if (showDamageDetails && result.rounds.any { round -> round.modAccounting.any { it.rule.kind == "counter" } }) {
                reportHeading(tip, I18n.text("targetTest.accounting.title"), TargetTestSpacing.contentGap)
                // Each counter record becomes a property block. Its first row has the side letter
                // and rule label, with the observation status as the value, followed by rows for
                // the window value, the tail value and the unit.
                result.rounds.forEachIndexed { roundIndex, round ->
                    round.modAccounting.filter { it.rule.kind == "counter" }.forEach { record ->
                        val status = I18n.text(
                            when (record.status) {
                                TargetTestAccountingRules.Status.OBSERVED -> "targetTest.accounting.observed"
                                TargetTestAccountingRules.Status.INCOMPLETE -> "targetTest.accounting.incomplete"
                                TargetTestAccountingRules.Status.UNKNOWN -> "targetTest.accounting.unknown"
                                TargetTestAccountingRules.Status.CONFLICT -> "targetTest.accounting.conflict"
                            }
                        )
                        // A missing window or tail value prints as an em dash instead of a number.
                        val window = record.window?.let(::shown) ?: "—"
                        val tail = record.tail?.let(::shown) ?: "—"
                        // Any unit other than "damage" or "armor-scaled-damage" falls into the
                        // generic resource label.
                        val unitLabel = I18n.text(when (record.rule.unit) {
                            "damage" -> "targetTest.accounting.unit.damage"
                            "armor-scaled-damage" -> "targetTest.accounting.unit.armor-scaled-damage"
                            else -> "targetTest.accounting.unit.resource"
                        })
                        NativeControls.descriptions(tip, listOf(
                            NativeControls.PropertyRow((if (roundIndex == 0) "A" else "B") + " · " + record.rule.label(I18n.locale),
                                status, UiPalette.reportNote()),
                            NativeControls.PropertyRow(I18n.text("targetTest.accounting.window"), window, UiPalette.reportValue()),
                            NativeControls.PropertyRow(I18n.text("targetTest.accounting.tail"), tail, UiPalette.reportNote()),
                            NativeControls.PropertyRow(I18n.text("targetTest.accounting.unit"), unitLabel, UiPalette.reportNote())
                        ), width)
                    }
                }
                NativeControls.paragraph(tip, I18n.text("targetTest.accounting.scope"), color = UiPalette.reportNote())
            }
            // The ledger section needs showDamageDetails and at least one side with a ledger.
            if (showDamageDetails && (a.ledger != null || b.ledger != null)) {
                reportHeading(tip, I18n.text("targetTest.ledger.title"), TargetTestSpacing.contentGap)
                NativeControls.paragraph(tip, I18n.text("targetTest.ledger.hint"), color = UiPalette.reportNote())
                // There is one row per Origin in declaration order, followed by fixed rows for the
                // evidence kinds, continuous damage, candidate interceptors, excluded damage and
                // shield overflow. The candidate count comes from air data, not from the ledger.
                val ledger = TargetTestDamageLedger.Origin.entries.map { origin ->
                    val key = when (origin) {
                        TargetTestDamageLedger.Origin.PRIMARY -> "targetTest.ledger.primary"
                        TargetTestDamageLedger.Origin.AUXILIARY -> "targetTest.ledger.auxiliary"
                        TargetTestDamageLedger.Origin.SCRIPT -> "targetTest.ledger.script"
                        TargetTestDamageLedger.Origin.UNKNOWN -> "targetTest.ledger.unknown"
                    }
                    TargetTestReportMetric(key, a.ledger?.damage(origin), b.ledger?.damage(origin))
                } + listOf(
                    TargetTestReportMetric("targetTest.ledger.direct",
                        a.ledger?.evidence(TargetTestDamageLedger.Evidence.DIRECT),
                        b.ledger?.evidence(TargetTestDamageLedger.Evidence.DIRECT)),
                    TargetTestReportMetric("targetTest.ledger.explicit",
                        a.ledger?.evidence(TargetTestDamageLedger.Evidence.EXPLICIT),
                        b.ledger?.evidence(TargetTestDamageLedger.Evidence.EXPLICIT)),
                    TargetTestReportMetric("targetTest.ledger.inferred",
                        a.ledger?.evidence(TargetTestDamageLedger.Evidence.INFERRED),
                        b.ledger?.evidence(TargetTestDamageLedger.Evidence.INFERRED)),
                    TargetTestReportMetric("targetTest.ledger.continuous", a.ledger?.continuousDamage(), b.ledger?.continuousDamage()),
                    TargetTestReportMetric("targetTest.ledger.candidates", a.air?.candidateInterceptors?.toDouble(), b.air?.candidateInterceptors?.toDouble()),
                    TargetTestReportMetric("targetTest.ledger.excluded", a.ledger?.excludedDamage(), b.ledger?.excludedDamage()),
                    TargetTestReportMetric("targetTest.ledger.overflow", a.ledger?.shieldOverflow, b.ledger?.shieldOverflow)
                )
                // Only rows where a or b is non-null and non-zero are drawn. This keeps empty
                // origins and unused evidence kinds out of the cards.
                cards(tip, width, ledger.filter { (it.a ?: 0.0) != 0.0 || (it.b ?: 0.0) != 0.0 })
            }
            // The output-reading block explains how raw DPS, adjusted DPS and attainment should be
            // read. It is followed by the bar convention and a scope note that depends on whether
            // the run is air defense.
            reportHeading(tip, I18n.text("targetTest.chart.outputReading"), TargetTestSpacing.contentGap)
            NativeControls.descriptions(tip, listOf(
                NativeControls.PropertyRow(I18n.text("targetTest.theory.rawDps"), I18n.text("targetTest.chart.nominalReading"), UiPalette.reportNote()),
                NativeControls.PropertyRow(I18n.text("targetTest.theory.dps"), I18n.text("targetTest.chart.adjustedReading"), UiPalette.reportNote()),
                NativeControls.PropertyRow(I18n.text("targetTest.report.attainment"), I18n.text("targetTest.chart.attainmentReading"), UiPalette.reportNote())
            ), width)
            NativeControls.paragraph(tip, I18n.text("targetTest.report.barConvention"), color = UiPalette.reportNote())
            if (plan.profile.airDefense) {
                NativeControls.paragraph(tip, I18n.text("targetTest.report.airScope"), color = UiPalette.reportNote())
                NativeControls.paragraph(tip, I18n.text("targetTest.report.interceptionScope"), color = UiPalette.reportNote())
            } else {
                NativeControls.paragraph(tip, I18n.text("targetTest.report.outputScope"), color = UiPalette.reportNote())
            }
            // These explanation lists are fixed and shown on every DETAILS page, first the
            // readings and then the comparisons.
            explanations(tip, width, "targetTest.notes.readings", listOf(
                "targetTest.refit.dps" to "targetTest.refit.dpsHint",
                "targetTest.theory.rawDps" to "targetTest.theory.hint",
                "targetTest.theory.sustained" to "targetTest.theory.dpsBasis",
                "targetTest.theory.damage" to "targetTest.theory.damageBasis",
                "targetTest.page.analysis" to "targetTest.notes.defenseText"
            ))
            explanations(tip, width, "targetTest.notes.comparisons", listOf(
                "targetTest.theory.delta" to "targetTest.notes.differences",
                "targetTest.report.attainment" to "targetTest.report.attainmentHint",
                "targetTest.report.colorsTitle" to "targetTest.report.colors"
            ))
            // The scenario notes are collected conditionally from the profile and settings. The
            // section is rendered only if at least one note was added.
            val scenario = mutableListOf<Pair<String, String>>()
            if (!plan.profile.airDefense) scenario.add("targetTest.page.analysis" to "targetTest.sustain.hint")
            if ((!plan.profile.airDefense || !plan.settings.airCountMode) && !plan.samples[0].observeTail) {
                scenario.add("targetTest.refit.tail" to "targetTest.tail.skipped")
            }
            if (plan.profile.airDefense) {
                if (plan.settings.airCountMode) scenario.add("targetTest.air.countTitle" to "targetTest.air.countHint")
                scenario.add("targetTest.air.interceptPercent" to "targetTest.air.percentHint")
                // Only the SABOT and LONGBOW profiles get the split hint about launches.
                if (listOf(TargetTestProfile.SABOT, TargetTestProfile.LONGBOW).contains(plan.profile)) {
                    scenario.add("targetTest.air.launchTitle" to "targetTest.air.splitHint")
                }
                scenario.add("targetTest.air.destroyed" to "targetTest.air.hint")
                scenario.add("targetTest.page.analysis" to "targetTest.air.pdHullmod")
            }
            // The bomber and moving notes are independent of air defense. Either can be added
            // alongside the air-defense notes.
            if (plan.profile.bomber) scenario.add("targetTest.bomber.destroyed" to "targetTest.bomber.hint")
            if (plan.profile.moving) scenario.add("targetTest.accuracy.title" to "targetTest.accuracy.hint")
            if (scenario.isNotEmpty()) explanations(tip, width, "targetTest.notes.scenario", scenario)
        }
    }

    // ---- from TargetTestReportRenderer.3.kt

    /** Summarizes the counter accounting rules flagged for the summary, once per rule. */
    private fun renderAccountingSummary(
        tip: TooltipMakerAPI,
        width: Float,
        result: TargetTestComparisonResult,
    ) {
        // Rules are gathered from every round, so one rule can appear several times. distinctBy
        // keeps only the first record per rule id, and that record is then used only as a key when
        // looking up each side's own record.
        val rules =
            result.rounds
                .flatMap { it.modAccounting }
                .filter { it.rule.kind == "counter" && it.rule.summary }
                .distinctBy { it.rule.id }
        rules.forEach { rule ->
            val a = accountingRecord(result, rule, 0)
            val b = accountingRecord(result, rule, 1)
            // A rule can only exist if some round carried it, so rounds is never empty here and
            // index 0 is safe. Side A's rate uses the first round's firing time.
            val aRate = a?.rate(result.rounds[0].firingSeconds)
            // A single-side plan has no second round, so side B's rate gets 0f as its firing time
            // instead of failing.
            val bRate = b?.rate(result.rounds.getOrNull(1)?.firingSeconds ?: 0f)
            reportHeading(tip, rule.rule.label(I18n.locale), TargetTestSpacing.contentGap)
            statisticRows(tip, width, listOf(
                TargetTestReportMetric("targetTest.accounting.window", a?.window, b?.window),
                TargetTestReportMetric("targetTest.accounting.rate", aRate, bRate),
                TargetTestReportMetric(
                    key = "targetTest.accounting.quality",
                    a = null,
                    b = null,
                    textA = accountingQuality(a),
                    textB = if (result.plan.single) null else accountingQuality(b),
                ),
            ))
            // Rules that provide a reason get it as a note paragraph beneath their statistic rows.
            // Rules without one get no extra text.
            rule.rule.reason(I18n.locale)?.let { NativeControls.paragraph(tip, it, color = UiPalette.reportNote()) }
            // The event reports raw values rather than formatted text. Quality is sent as the
            // status enum name, or null when that side has no record.
            observe(
                "mod-accounting-summary",
                mapOf(
                    "rule" to rule.rule.id,
                    "channel" to rule.rule.channel,
                    "unit" to rule.rule.unit,
                    "width" to TargetTestSpacing.tableWidth(width),
                    "style" to "aligned-statistic-rows",
                    "windowA" to a?.window,
                    "windowB" to b?.window,
                    "rateA" to aRate,
                    "rateB" to bRate,
                    "qualityA" to a?.status?.name,
                    "qualityB" to b?.status?.name,
                    "scope" to "target-total",
                    "nativeAdditive" to false,
                ),
            )
        }
    }

    /**
     * Returns the armor and the shield flux-per-damage value used to adjust theoretical DPS. A
     * null in either slot means that defense is not applied.
     */
    private fun theoryDefense(
        profile: TargetTestProfile,
        target: TargetTestTarget,
        settings: TargetTestSettings,
    ): Pair<Float?, Float?> {
        // The sustained profile takes its defense from the settings, and air defense uses no ship,
        // so only the remaining profiles resolve a hull.
        val ship =
            if (profile == TargetTestProfile.SUSTAINED || profile.airDefense) {
                null
            } else {
                // Any failure while resolving the variant becomes a null hull, which makes both
                // armor and shield null instead of breaking the panel.
                runCatching { TargetTestShipVariants.resolve(profile.targetVariant(settings)).hullSpec }.getOrNull()
            }
        val effectiveArmor =
            if (profile == TargetTestProfile.SUSTAINED) {
                // Example: with the sustained profile and zeroArmor set, armor is 0f whatever
                // settings.armor holds.
                if (target.zeroArmor) 0f else settings.armor
            } else {
                ship?.armorRating
            }
        val effectiveShield =
            if (profile == TargetTestProfile.SUSTAINED) {
                settings.shieldEfficiency.takeIf { target.shieldEnabled }
            } else {
                // A hull shield only counts when the ship-shield setting is on and the hull's
                // value is positive. A value of 0f therefore means no shield, not a free shield.
                ship?.baseShieldFluxPerDamageAbsorbed
                    ?.takeIf { settings.shipShield && it > 0f }
            }
        return effectiveArmor to effectiveShield
    }

    private fun adjustedTheory(
        rawTheory: TargetTestTheory?,
        profile: TargetTestProfile,
        target: TargetTestTarget,
        settings: TargetTestSettings,
    ): TargetTestTheory? {
        // The same defense pair is applied to both sides, so A and B are compared against an
        // identical target.
        val (armor, efficiency) = theoryDefense(profile, target, settings)
        return rawTheory?.copy(
            a = adjustTheory(profile, armor, efficiency, rawTheory.a),
            b = adjustTheory(profile, armor, efficiency, rawTheory.b),
        )
    }

    /** Render one compact, explanatory formula block in the floating settings panel. */
    fun renderCompactSetupTheory(
        tip: TooltipMakerAPI,
        width: Float,
        availableHeight: Float,
    ) {
        // The heading label is kept so the help tooltip can attach to it. The tooltip falls back
        // to the whole panel when the label is not a UI component.
        val title = reportHeading(tip, I18n.text("targetTest.theory.title"), TargetTestSpacing.contentGap)
        val help =
            listOf(
                I18n.text("targetTest.report.showNotes"),
                I18n.text("targetTest.setup.targetInfo") + ": " + I18n.text("targetTest.setup.targetCurrent"),
                I18n.text("targetTest.setup.ship") + ": " + I18n.text("targetTest.setup.shipCurrent"),
                I18n.text("targetTest.theory.hint"),
                I18n.text("targetTest.theory.dpsBasis"),
            ).toMutableList()
        // Air-defense drafts get one extra hint. It is the timed hint unless count mode is on, and
        // in count mode the hint depends on whether the profile has a wing.
        if (draft.profile.airDefense) {
            help.add(
                I18n.text(
                    if (!draft.settings.airCountMode) {
                        "targetTest.air.timedHint"
                    } else if (draft.profile.wing != null) {
                        "targetTest.air.saturationWings"
                    } else {
                        "targetTest.air.saturationMissiles"
                    },
                ),
            )
        }
        NativeControls.tooltip(
            (title as? UIComponentAPI) ?: tip,
            tip,
            help.joinToString("\n"),
            width.coerceAtMost(540f),
            TooltipMakerAPI.TooltipLocation.ABOVE,
        )
        val raw = draft.theory
        // A missing theory for side A, or for side B in a two-sided draft, only adds a warning.
        // The rows below still render with empty values.
        if (raw?.a == null || (!draft.single && raw.b == null)) {
            NativeControls.paragraph(tip, I18n.text("targetTest.theory.unavailable"), color = UiPalette.reportWarning())
        }
        val adjusted = adjustedTheory(raw, draft.profile, draft.target, draft.settings)
        val metrics =
            listOf(
                TargetTestReportMetric("targetTest.theory.rawDps", raw?.a?.dps, raw?.b?.dps),
                TargetTestReportMetric(
                    "targetTest.theory.rawSustained",
                    raw?.a?.sustainedDps,
                    raw?.b?.sustainedDps,
                ),
            ).toMutableList()
        // Air-defense profiles show only the raw rows, because no armor or shield adjustment is
        // computed for them.
        if (!draft.profile.airDefense) {
            val (armor, efficiency) = theoryDefense(draft.profile, draft.target, draft.settings)
            metrics +=
                TargetTestReportMetric(
                    "targetTest.theory.totalEffect",
                    null,
                    null,
                    compactSetupChange(armor, efficiency, raw?.a),
                    compactSetupChange(armor, efficiency, raw?.b),
                )
            // These rows use the adjusted theory, while the rows above use raw. This lets the
            // reader compare the DPS before and after defense.
            metrics += TargetTestReportMetric("targetTest.theory.dps", adjusted?.a?.dps, adjusted?.b?.dps)
            metrics += TargetTestReportMetric(
                "targetTest.theory.sustained",
                adjusted?.a?.sustainedDps,
                adjusted?.b?.sustainedDps,
            )
        }
        // Below 220 px the panel is compact. Example: with an availableHeight of 200, only the raw
        // and adjusted DPS rows are drawn, and every metric is also written into the tooltip text.
        val compact = availableHeight < 220f
        if (compact) {
            val values =
                metrics.joinToString("\n") {
                    // Text values such as the change description take precedence over the
                    // formatted number.
                    val a = I18n.text(it.key) + ": A " + (it.textA ?: TargetTestReportPresentation.format(it.key, it.a))
                    // The B part is dropped only when the draft has no side B. The row renderer
                    // below, however, also goes single-sided when draft.single is set.
                    val b =
                        if (draft.b == null) {
                            ""
                        } else {
                            " / B " + (it.textB ?: TargetTestReportPresentation.format(it.key, it.b))
                        }
                    a + b
                }
            // A second tooltip is registered on the same anchor, so the hidden metrics stay
            // readable in compact mode.
            NativeControls.tooltip(
                (title as? UIComponentAPI) ?: tip,
                tip,
                help.joinToString("\n") + '\n' + values,
                width.coerceAtMost(540f),
                TooltipMakerAPI.TooltipLocation.ABOVE,
            )
        }
        val visibleMetrics =
            if (compact) {
                metrics.filter { it.key in setOf("targetTest.theory.rawDps", "targetTest.theory.dps") }
            } else {
                metrics
            }
        outputRows(tip, width, visibleMetrics, draft.single || draft.b == null)
        // The curve takes the remaining height, limited to 180 to 280 px. Example: 400 − 150 gives
        // 250, 400 − 300 gives 100, which is raised to 180, and 600 − 100 gives 500, which is
        // capped at 280.
        val curveHeight = (availableHeight - tip.heightSoFar).coerceIn(180f, 280f)
        // The raw theory is passed here rather than the adjusted one, along with the profile,
        // target and settings that the curve uses.
        renderArmorCurve(tip, width, raw, draft.profile, draft.target, draft.settings, curveHeight)
    }

    // ---- from TargetTestReportRenderer.4.kt

    private fun renderArmorCurve(tip: TooltipMakerAPI, width: Float, raw: TargetTestTheory?, profile: TargetTestProfile, target: TargetTestTarget, settings: TargetTestSettings, height: Float = 260f) {
        val (armor, shield) = theoryDefense(profile, target, settings)
        // The section is skipped for air-defense profiles, for shielded targets, and when armor is
        // missing or not above zero.
        if (profile.airDefense || shield != null || armor == null || armor <= 0f) return
        // Out-of-range or unreadable settings fall back to the default floor.
        val minimumValid = runCatching { Global.getSettings().getFloat("minArmorFraction") }
            .getOrDefault(0.05f)
            .takeIf { it.isFinite() && it in 0f..1f }
        // For example, a setting of 1.5 fails the range check and gives 0.05.
        val armorFloor = minimumValid ?: 0.05f
        val aPoints = TargetTestArmorCurve.points(raw?.a, armor, armorFloor)
        val bPoints = TargetTestArmorCurve.points(raw?.b, armor, armorFloor)
        // One non-empty series is enough to draw the chart.
        if (aPoints.isEmpty() && bPoints.isEmpty()) return
        val header = reportHeading(tip, I18n.text("targetTest.armorCurve.title"), TargetTestSpacing.contentGap)
        // The hint is anchored to the heading when it is a UI component, or to the whole tooltip
        // otherwise, and is at most 540 wide.
        NativeControls.tooltip(header as? UIComponentAPI ?: tip, tip, I18n.text("targetTest.armorCurve.hint"), minOf(width, 540f), TooltipMakerAPI.TooltipLocation.ABOVE)
        NativeControls.paragraph(
            tip,
            I18n.text("targetTest.armorCurve.axes", "armor" to shown(armor.toDouble()), "floor" to shown(armorFloor.toDouble() * 100)),
            color = UiPalette.reportNote(),
        )
        val chart = TargetTestDpsChart(width, height, armor, armorFloor)
        chart.update(aPoints, bPoints, seconds = 100f, nameA = "A ${weaponName(raw?.a?.id)}", nameB = "B ${weaponName(raw?.b?.id)}")
        NativeControls.addMeasuredCustom(tip, chart.panel, TargetTestSpacing.contentGap)
        // Only the point counts are recorded, not the points themselves.
        observe("armor-curve", mapOf("armor" to armor, "minimumFraction" to armorFloor, "aPoints" to aPoints.size, "bPoints" to bPoints.size, "basis" to "armor-equivalent"))
    }

    // ---- from TargetTestReportRenderer.5.kt
    private fun renderTheory(
        tip: TooltipMakerAPI,
        width: Float,
        rawTheory: TargetTestTheory?,
        profile: TargetTestProfile,
        target: TargetTestTarget,
        settings: TargetTestSettings
    ) {
        // Either value may be null: a null efficiency is treated throughout as shields off, and
        // the defense hint prints ? for missing armor and — for missing efficiency.
        val (armor, efficiency) = theoryDefense(profile, target, settings)
        val theory = adjustedTheory(rawTheory, profile, target, settings)
        reportHeading(tip, I18n.text("targetTest.theory.title"), 0f)
        if (showNotes && !profile.airDefense) NativeControls.paragraph(tip, I18n.text("targetTest.theory.defenseHint", "armor" to (armor ?: "?"), "efficiency" to (efficiency ?: "—")))
        if (result == null && showNotes) NativeControls.paragraph(tip, I18n.text("targetTest.theory.hint"))
        if (result == null && showNotes) NativeControls.paragraph(tip, I18n.text("targetTest.theory.dpsBasis"), color = UiPalette.reportNote())
        if (result == null && showNotes) NativeControls.paragraph(tip, I18n.text("targetTest.theory.damageBasis"), color = UiPalette.reportNote())
        // The unavailable notice appears when side A has no adjusted theory, or when the
        // comparison is a pair and side B has none; the pair flag comes from the result's plan if
        // one exists, else from the draft.
        if (theory?.a == null || (!(result?.plan?.single ?: draft.single) && theory?.b == null)) NativeControls.paragraph(tip, I18n.text("targetTest.theory.unavailable"))
        if (profile.airDefense) {
            cards(
                tip, width, listOf(
                    TargetTestReportMetric("targetTest.theory.rawDps", rawTheory?.a?.dps, rawTheory?.b?.dps),
                    TargetTestReportMetric("targetTest.theory.rawSustained", rawTheory?.a?.sustainedDps, rawTheory?.b?.sustainedDps)
                )
            )
            // Returning here means air-defense profiles never reach the effect rows, pie charts,
            // armor curve or theory table.
            return
        }
        if (rawTheory?.a != null || rawTheory?.b != null) {
            val first = theoryFactors(armor, efficiency, rawTheory?.a)
            val second = theoryFactors(armor, efficiency, rawTheory?.b)
            val rows = listOf(
                TargetTestReportMetric("targetTest.theory.rawDps", rawTheory?.a?.dps, rawTheory?.b?.dps),
                TargetTestReportMetric("targetTest.theory.rawSustained", rawTheory?.a?.sustainedDps, rawTheory?.b?.sustainedDps),
                TargetTestReportMetric("details.damageType", null, null, theoryType(rawTheory?.a), theoryType(rawTheory?.b)),
                theoryEffect("targetTest.theory.typeEffect", first?.type, second?.type),
                theoryEffect("targetTest.theory.armorEffect", first?.armor, second?.armor),
                theoryEffect("targetTest.theory.shieldEffect", first?.shield, second?.shield),
                theoryEffect("targetTest.theory.totalEffect", first?.total, second?.total),
                TargetTestReportMetric("targetTest.theory.dps", theory?.a?.dps, theory?.b?.dps),
                TargetTestReportMetric("targetTest.theory.sustained", theory?.a?.sustainedDps, theory?.b?.sustainedDps)
            ) + result?.let {
                // Round 0 is side A and is read unchecked, so a result must hold at least one
                // round; getOrNull(1) gives null B figures when only one side ran.
                listOf(
                    TargetTestReportMetric("targetTest.refit.dps", it.rounds[0].windowDps, it.rounds.getOrNull(1)?.windowDps),
                    TargetTestReportMetric("targetTest.report.attainment", it.rounds[0].attainment(theory?.a?.dps), it.rounds.getOrNull(1)?.attainment(theory?.b?.dps))
                )
            }.orEmpty()
            // Without a measured result and with notes hidden, only the headline figures are kept.
            val defenseRows = rows.filter { result != null || showNotes || it.key in setOf("targetTest.theory.rawDps", "targetTest.theory.rawSustained", "targetTest.theory.dps", "targetTest.theory.sustained", "targetTest.theory.totalEffect") }
            // Because air-defense profiles returned above, this branch is taken exactly when
            // nothing has been measured.
            if (result == null || profile.airDefense) {
                reportCards(tip, width, listOf(TargetTestReportCard("targetTest.theory.defenseCard", defenseRows)))
            } else {
                val outputKeys = setOf("details.damageType", "targetTest.theory.typeEffect", "targetTest.theory.armorEffect", "targetTest.theory.shieldEffect", "targetTest.theory.totalEffect")
                // Keeps only the damage-type and effect rows, then drops whichever defense layer
                // is inactive. For example, efficiency 0.8 keeps the shield row and drops the
                // armor row; null efficiency with armor 0 drops both, leaving type and total.
                val factors = defenseRows.filter {
                    it.key in outputKeys &&
                        (it.key != "targetTest.theory.shieldEffect" || efficiency != null) &&
                        (it.key != "targetTest.theory.armorEffect" || (efficiency == null && armor != null && armor > 0f))
                }
                analysisColumns(
                    tip, width,
                    { output: TooltipMakerAPI, columnWidth: Float ->
                        renderReferenceAnalysis(output, columnWidth, result, rawTheory, theory)
                        // Attainment rows exist only when a result was appended above, which is
                        // always true inside this branch.
                        statisticRows(output, columnWidth, defenseRows.filter { it.key == "targetTest.report.attainment" })
                        NativeControls.paragraph(
                            output,
                            I18n.text(if (efficiency != null) "targetTest.chart.shieldBasis" else "targetTest.chart.armorBasis"),
                            color = UiPalette.reportNote()
                        )
                    },
                    { defense: TooltipMakerAPI, columnWidth: Float ->
                        reportHeading(defense, I18n.text("targetTest.report.conditionsTitle"))
                        NativeControls.paragraph(
                            defense,
                            buildString {
                                // Builds one line: the armor label and value, a shield on/off
                                // label, and, only when efficiency is non-null, the efficiency
                                // label and value, joined by middle dots.
                                append(I18n.text("targetTest.settings.armorShort")).append(' ')
                                append(shown(armor?.toDouble()))
                                append(" · ").append(I18n.text(if (efficiency != null) "targetTest.settings.shieldOn" else "targetTest.settings.shieldOff"))
                                efficiency?.let { append(" · ").append(I18n.text("targetTest.settings.efficiencyShort")).append(' ').append(shown(it.toDouble())) }
                            },
                            color = UiPalette.reportValue()
                        )
                        reportHeading(defense, I18n.text("targetTest.theory.modifierDetails"), padding = TargetTestSpacing.contentGap)
                        // result is non-null here, so its plan decides whether one or two output
                        // columns are drawn.
                        outputRows(defense, columnWidth, factors, result.plan.single)
                    }
                )
            }
        }
        // Measured damage share per side, with the armor curve beside it when it applies.
        if (result != null && !profile.airDefense) analysisColumns(
            tip, width,
            { column: TooltipMakerAPI, columnWidth: Float ->
                reportHeading(column, I18n.text("targetTest.damageShare.title"), padding = TargetTestSpacing.contentGap)
                // Index 0 is labelled A and any later round B, matching the rounds[0] and
                // rounds[1] convention used for the metric rows.
                result.rounds.forEachIndexed { index, round ->
                    NativeControls.paragraph(column, "${if (index == 0) "A" else "B"} · ${weaponName(round.weaponId)}", color = UiPalette.reportValue())
                    val chart = TargetTestDamagePieChart(columnWidth, TargetTestDamageShare.calculate(round.window, round.tail, round.modAccounting, I18n.locale))
                    NativeControls.addMeasuredCustom(column, chart.panel, TargetTestSpacing.contentGap)
                    // Geometry is recorded after the chart is measured into the column, so each
                    // entry reflects the panel as placed.
                    reportGeometry += chart.geometry + mapOf("side" to (if (index == 0) "A" else "B"), "page" to "defense-analysis")
                }
            },
            if (efficiency == null && armor != null && armor > 0f && (rawTheory?.a != null || rawTheory?.b != null)) { column: TooltipMakerAPI, columnWidth: Float ->
                renderArmorCurve(column, columnWidth, rawTheory, profile, target, settings)
            } else null,
            true
        ) else renderArmorCurve(tip, width, rawTheory, profile, target, settings)
        // The detailed theory breakdown appears only before a measurement exists and only when
        // notes are on.
        if (result == null && showNotes) {
            // Each key is paired with its extractor so the same list drives both the card form and
            // the table form.
            val items = listOf<Pair<String, (TargetTestTheory.Values) -> Double?>>(
                "targetTest.theory.damage" to { v: TargetTestTheory.Values -> v.damage },
                "targetTest.theory.dps" to { v: TargetTestTheory.Values -> v.dps },
                "targetTest.theory.sustained" to { v: TargetTestTheory.Values -> v.sustainedDps },
                "targetTest.theory.range" to { v: TargetTestTheory.Values -> v.range },
                "targetTest.theory.flux" to { v: TargetTestTheory.Values -> v.flux },
                "targetTest.theory.ammo" to { v: TargetTestTheory.Values -> v.ammo },
                "targetTest.theory.reload" to { v: TargetTestTheory.Values -> v.reload }
            )
            // A single-side comparison uses cards, where the B value is simply whatever theory.b
            // yields, typically absent.
            if (draft.single) {
                cards(tip, width, items.map { (id, value) ->
                    TargetTestReportMetric(id, theory?.a?.let { value(it) }, theory?.b?.let { value(it) })
                })
            } else {
                // Each row holds four strings: the localized label, the formatted A and B values,
                // and the formatted delta.
                val rows = items.map { (id, value) ->
                    val left = theory?.a?.let(value)
                    val right = theory?.b?.let(value)
                    listOf(
                        I18n.text(id),
                        TargetTestReportPresentation.format(id, left),
                        TargetTestReportPresentation.format(id, right),
                        TargetTestReportPresentation.format(id, left?.let { a -> right?.let { b -> a - b } })
                    )
                }
                val headers = listOf(I18n.text("targetTest.refit.metric"), "A", "B", I18n.text("targetTest.theory.delta"))
                // The relative weights 2:1:1:1 give the label column twice the width of each
                // number column.
                val columns = NativeControls.tableColumns(tip, width, headers, rows, listOf(2f, 1f, 1f, 1f))
                // When no table layout can be produced, each row degrades to a plain paragraph
                // such as "label: A x / B y / delta z".
                if (columns == null) {
                    rows.forEach { NativeControls.paragraph(tip, "${it[0]}: A ${it[1]} / B ${it[2]} / ${headers[3]} ${it[3]}") }
                } else {
                    val table = NativeControls.beginReportTable(tip, headers, columns)
                    // Labels are left-aligned and all three numbers right-aligned, so the digits
                    // line up across rows.
                    rows.forEach { tip.addRow(Alignment.LMID, UiPalette.reportValue(), it[0], Alignment.RMID, UiPalette.reportValue(), it[1], Alignment.RMID, UiPalette.reportValue(), it[2], Alignment.RMID, UiPalette.reportValue(), it[3]) }
                    // The table must be finished after every row is added so that the padding
                    // below it is applied.
                    table.finish(TargetTestSpacing.contentGap)
                }
            }
        }
    }

    // ---- from TargetTestReportRenderer.6.kt

    private fun reportHeading(tip: TooltipMakerAPI, text: String, padding: Float = 0f): LabelAPI =
        NativeControls.paragraph(tip, text, "reportHeading", UiPalette.reportLabel(), padding)

    private fun statisticRows(tip: TooltipMakerAPI, availableWidth: Float, metrics: List<TargetTestReportMetric>) {
        val plan = result?.plan
        // A plan from the computed result takes priority over the draft. This flag decides whether
        // a B column exists, in the header and in every body row.
        val single = plan?.single ?: draft.single
        val displayed = metrics.filter { TargetTestReportCard(it).visible }
        // Nothing is drawn or recorded when no metric is visible.
        if (displayed.isEmpty()) return
        val rowGap = TargetTestSpacing.contentGap
        val header = listOf(I18n.text("details.column.attribute"), "A") + if (single) emptyList() else listOf("B")
        val body = displayed.map { metric ->
            listOf(I18n.text(metric.key), metric.textA ?: TargetTestReportPresentation.format(metric.key, metric.a)) +
                if (single) emptyList() else listOf(metric.textB ?: TargetTestReportPresentation.format(metric.key, metric.b))
        }
        // The body style is applied before measuring, so computeStringWidth uses the font the
        // table will show.
        Typography.apply(tip, "body")
        // Natural width is the widest cell text, plus the inset and the padding on both sides,
        // plus 3 on every column except the last. For example, text 80, inset 4 and padding 6 give
        // 80 + 8 + 12 + 3 = 103.
        val naturalWidths = header.indices.map { index ->
            val cellPadding = maxOf(TargetTestSpacing.contentGap, tip.computeStringWidth(" "))
            (listOf(header[index]) + body.map { it[index] }).maxOf(tip::computeStringWidth) +
                LayoutDefinitions.nativeControlHorizontalInset * 2f + cellPadding * 2f +
                if (index < header.lastIndex) 3f else 0f
        }
        val naturalTableWidth = when (reportPage) {
            // The details table shrinks to the sum of its natural widths but never exceeds
            // availableWidth.
            TargetTestRefitDialog.ReportCommand.DETAILS -> minOf(availableWidth, naturalWidths.sum())
            else -> availableWidth
        }
        // The details page uses measured column widths; other pages split the width by weight.
        val columnWeights = when (reportPage) {
            TargetTestRefitDialog.ReportCommand.DETAILS -> naturalWidths
            else -> if (single) listOf(2f, 1f) else listOf(2f, 1f, 1f)
        }
        // A null result means the columns cannot be fixed at this width, which selects the wrapped
        // fallback below.
        val tableColumns = NativeControls.fixedTableColumns(tip, naturalTableWidth, header, body, columnWeights)
        if (tableColumns != null) {
            val builder = NativeControls.beginReportTable(tip, header, tableColumns)
            body.forEach { row ->
                val cells = row.flatMapIndexed { index, value ->
                    listOf(
                        if (index == 0) Alignment.LMID else Alignment.RMID,
                        if (index == 0) UiPalette.reportLabel() else UiPalette.reportValue(),
                        value,
                    )
                }
                // Cells are passed flattened as alignment, colour and text for each column. The
                // first column is left-aligned in label colour and the rest are right-aligned in
                // value colour.
                tip.addRow(*cells.toTypedArray())
            }
            builder.finish(rowGap)
        } else {
            // Each metric becomes its own description block, and each value is labelled "attribute
            // · A" or "attribute · B".
            body.forEach { row ->
                val rows = row.drop(1).mapIndexed { index, value ->
                    NativeControls.PropertyRow(
                        row[0] + " · " + header[index + 1],
                        value,
                        UiPalette.reportValue(),
                    )
                }
                NativeControls.descriptions(
                    tip,
                    rows,
                    naturalTableWidth,
                )
            }
        }
        // One entry is recorded per displayed metric. columnWidths is null in the wrapped style.
        displayed.forEach { metric ->
            reportGeometry += mapOf(
                "metric" to metric.key,
                "style" to if (tableColumns == null) "statistic-wrapped" else "statistic-table",
                "columns" to header.size,
                "width" to naturalTableWidth,
                "columnWidths" to tableColumns,
                "flowAnchor" to "content-origin",
                "unit" to metric.preset.unit.name,
                "bars" to emptyList<Any?>(),
            )
        }
    }

    private fun analysisColumns(
        tip: TooltipMakerAPI,
        width: Float,
        outputs: (TooltipMakerAPI, Float) -> Unit,
        defense: ((TooltipMakerAPI, Float) -> Unit)?,
        defenseChartPair: Boolean = false,
    ) {
        val profile = TargetTestSpacing.analysisWeights(width)
        val visibleWidth = width
        val gap = TargetTestSpacing.analysisGap
        // A one-slot profile stacks outputs above defense at full width and records no geometry.
        if (profile.size == 1) {
            outputs(tip, visibleWidth)
            defense?.invoke(tip, visibleWidth)
            return
        }
        // This first pass uses equal unit heights only to get column widths, so the content can be
        // built before its heights are known.
        val rawGeometry = TargetTestReportGrid.row(width, gap, List(profile.size) { 1f }, profile)
        val panel = Global.getSettings().createCustom(width, 1f, null)
        val elements = listOf(outputs, defense).mapIndexed { index, content ->
            index.takeIf { content != null }?.let { slot ->
                val column = rawGeometry.cells[slot]
                val inner = TargetTestRefitDialogLayout.workspaceContentWidth(column.width)
                panel.createUIElement(inner, 1f, false).also { panelTip ->
                    content!!.invoke(panelTip, inner)
                }
            }
        }
        // A missing defense block counts as height 0 in the second layout pass, which places
        // columns using measured heights.
        val measuredHeights = elements.map { it?.heightSoFar ?: 0f }
        val geometry = TargetTestReportGrid.row(width, gap, measuredHeights, profile)
        // The panel takes the final row height before elements are placed, so the measured custom
        // has its real size.
        panel.position.setSize(visibleWidth, geometry.rect.height)
        elements.forEachIndexed { index, element ->
            if (element != null) {
                val column = geometry.cells[index]
                panel.addUIElement(element).inTL(column.x, column.y)
            }
        }
        NativeControls.addMeasuredCustom(tip, panel, gap)
        // The rect and cells come from the measured second pass, not from the first width-only
        // pass.
        reportGeometry += mapOf(
            "metric" to "defense-analysis",
            "style" to if (defenseChartPair) "defense-chart-columns" else "analysis-columns",
            "rect" to geometry.rect,
            "columns" to geometry.cells,
        )
    }

    // ---- from TargetTestReportRenderer.7.kt
    private fun renderReferenceAnalysis(
        tip: TooltipMakerAPI,
        width: Float,
        result: TargetTestComparisonResult,
        raw: TargetTestTheory,
        adjusted: TargetTestTheory?
    ) {
        // Collects every DPS value the section can show: raw and adjusted theory for sides a and
        // b, plus each round's measured window DPS, with nulls dropped.
        val nominal = listOfNotNull(raw.a?.dps, raw.b?.dps, adjusted?.a?.dps, adjusted?.b?.dps) +
            result.rounds.mapNotNull { it.windowDps }
        // Only finite, non-negative values set the shared axis.
        val axisMaximum = nominal.filter { abs(it) <= Double.MAX_VALUE && it >= 0.0 }.maxOrNull()
            ?: 0.0
        // If no value passes the filter (all null, negative, infinite or NaN), the axis maximum
        // falls back to 0.0 and the note shows that.
        NativeControls.paragraph(
            tip,
            I18n.text(
                "targetTest.theory.sharedAxis",
                "max" to shown(axisMaximum)
            ),
            color = UiPalette.reportNote()
        )
        val labels = listOf("targetTest.theory.rawDps", "targetTest.theory.dps", "targetTest.refit.dps")
        // The body style is applied before any computeStringWidth call, so the widths are measured
        // in the font the readouts use.
        Typography.apply(tip, "body")
        val maximumValueWidth = nominal.map { value -> tip.computeStringWidth(shown(value)) }.maxOrNull() ?: 0f
        val inset = LayoutDefinitions.nativeControlHorizontalInset * 2f
        val labelWidth = labels.maxOf { key -> tip.computeStringWidth(I18n.text(key)) } + inset
        // Also fits shown(null), so a row with a missing value never needs more width than the
        // column has.
        val valueWidth = max(maximumValueWidth, tip.computeStringWidth(shown(null))) + inset
        val gap = max(TargetTestSpacing.contentGap, tip.computeStringWidth(" "))
        // For example, a label column of 120, a value column of 60 and a gap of 8 give 188, which
        // is then capped at the width available.
        val rowWidth = min(
            width,
            labelWidth + valueWidth + gap
        )
        // Index 0 reads side a of both theories; every other index reads side b.
        result.rounds.forEachIndexed { index, round ->
            val rawDps = if (index == 0) raw.a?.dps else raw.b?.dps
            val dps = if (index == 0) adjusted?.a?.dps else adjusted?.b?.dps
            NativeControls.paragraph(
                tip,
                (if (index == 0) "A · " else "B · ") + weaponName(round.weaponId),
                color = UiPalette.reportLabel()
            )
            listOf(
                "targetTest.theory.rawDps" to rawDps,
                "targetTest.theory.dps" to dps,
                "targetTest.refit.dps" to round.windowDps
            ).forEach { (labelKey, value) ->
                val rowPanel = Global.getSettings().createCustom(rowWidth, 1f, null)
                // This first grid uses placeholder heights of 1f only to get cell widths for
                // creating the cell tooltips.
                val rowGrid = TargetTestReportGrid.row(
                    rowWidth,
                    gap,
                    listOf(1f, 1f),
                    listOf(labelWidth, valueWidth)
                )
                val lines = listOf(I18n.text(labelKey), shown(value)).mapIndexed { cellIndex, text ->
                    val cellTip = rowPanel.createUIElement(rowGrid.cells[cellIndex].width, 1f, false)
                    NativeControls.paragraph(
                        cellTip,
                        text,
                        color = when {
                            // The label cell always uses the note colour; value cells are coloured
                            // by quantity, with measured output and adjusted estimate each getting
                            // their own colour.
                            cellIndex == 0 -> UiPalette.reportNote()
                            labelKey == "targetTest.refit.dps" -> UiPalette.rangeFill()
                            labelKey == "targetTest.theory.dps" -> UiPalette.accent()
                            else -> UiPalette.reportValue()
                        }
                    )
                    cellTip
                }
                // Rebuilt with the measured paragraph heights, so the row takes the taller cell's
                // height before the panel is resized and the cells are placed.
                val rowGrid2 = TargetTestReportGrid.row(rowWidth, gap, lines.map { it.heightSoFar }, listOf(labelWidth, valueWidth))
                rowPanel.position.setSize(rowWidth, rowGrid2.rect.height)
                lines.forEachIndexed { cellIndex, cellTip ->
                    val cell = rowGrid2.cells[cellIndex]
                    rowPanel.addUIElement(cellTip).inTL(cell.x, cell.y)
                }
                NativeControls.addMeasuredCustom(tip, rowPanel, 0f)
                // The two null arguments leave only this row's value to chart against the shared
                // axis maximum.
                val parts = TargetTestReportCharts.reference(
                    width,
                    axisMaximum,
                    null,
                    null,
                    value
                ).map { part ->
                    if (part.role == "measured") {
                        // Renames the measured part's role after the quantity, so actual,
                        // estimated and nominal output draw as different kinds of bar.
                        part.copy(
                            role = when (labelKey) {
                                "targetTest.refit.dps" -> "actual-output"
                                "targetTest.theory.dps" -> "estimate-output"
                                else -> "nominal-output"
                            }
                        )
                    } else {
                        part
                    }
                }
                val chart = TargetTestReportCharts.render(width, 12f, parts)
                NativeControls.addMeasuredCustom(tip, chart, TargetTestSpacing.contentGap / 2f)
                // The recorded rect keeps the chart's 12f height but sits at the origin, not at
                // its position in the tooltip.
                reportGeometry += mapOf(
                    "metric" to "targetTest.chart.reference",
                    "quantity" to labelKey,
                    "side" to index,
                    "style" to "reference-chart",
                    "rect" to LayoutRect(0f, 0f, width, 12f),
                    "axisMaximum" to axisMaximum,
                    "parts" to parts,
                    "readoutColumns" to rowGrid2.cells,
                    "labelValueGap" to gap
                )
            }
        }
    }

    private fun renderInterceptionAnalysis(
        tip: TooltipMakerAPI,
        width: Float,
        result: TargetTestComparisonResult
    ) {
        // A round's air data may be null, and the nested lookups below carry that null through.
        val parents = result.rounds.map { it.air }
        renderInterceptionGroup(
            tip,
            width,
            result,
            if (result.plan.profile.wing != null) "targetTest.air.aircraftTitle"
            else "targetTest.air.ordnanceTitle",
            parents
        )
        // With a wing there are three levels (aircraft, released ordnance, child warheads);
        // without one there are two (ordnance, child warheads).
        val childOrdnanceTitle = if (result.plan.profile.wing != null) {
            "targetTest.air.releasedOrdnanceTitle"
        } else {
            "targetTest.air.childWarheadTitle"
        }
        renderInterceptionGroup(
            tip,
            width,
            result,
            childOrdnanceTitle,
            parents.map { it?.attacks }
        )
        // The third level, two attacks deep, exists only when the profile has a wing.
        if (result.plan.profile.wing != null) {
            renderInterceptionGroup(
                tip,
                width,
                result,
                "targetTest.air.childWarheadTitle",
                parents.map { it?.attacks?.attacks }
            )
        }
        // The scope note always comes after all the groups.
        NativeControls.paragraph(tip, I18n.text("targetTest.report.interceptionScope"), color = UiPalette.reportNote())
    }

    // ---- from TargetTestReportRenderer.8.kt
    /**
     * The details page always bypasses card layout, whatever the single setting is.
     */
    private fun cards(tip: TooltipMakerAPI, width: Float, metrics: List<TargetTestReportMetric>) {
        if (reportPage == TargetTestRefitDialog.ReportCommand.DETAILS) {
            statisticRows(tip, width, metrics)
            return
        }
        // A confirmed plan from the result wins over the draft's setting.
        val single = result?.plan?.single ?: draft.single
        if (single) {
            // Visibility is judged on a copy of the metric with its third property cleared.
            val visible = metrics.filter {
                TargetTestReportCard(it.copy(it.component1(), it.component2(), null)).visible
            }
            // Returning here means the metric list has at least one entry, so first() below cannot
            // throw.
            if (visible.isEmpty()) return
            // The title depends only on the first metric's key; any unlisted key falls back to the
            // statistics title.
            val title = when (metrics.first().key) {
                "targetTest.air.interceptPercent" -> "targetTest.report.singleDefense"
                "targetTest.refit.metric.hull" -> "targetTest.report.singleChannels"
                "targetTest.refit.firing" -> "targetTest.refit.timing"
                "targetTest.theory.damage" -> "targetTest.theory.title"
                else -> "targetTest.report.singleStatistics"
            }
            reportCards(tip, width, listOf(TargetTestReportCard(title, visible)))
            return
        }
        // Each metric gets its own card, and no visibility filter is applied on this path.
        reportCards(tip, width, metrics.map(::TargetTestReportCard))
    }

    private fun rangeStrip(
        width: Float,
        height: Float,
        fraction: Float?,
        color: Color
    ): CustomPanelAPI {
        val panel = Global.getSettings().createCustom(width, height, null)!!
        val base = panel.createUIElement(width, height, false)!!
        NativeControls.surface(base, width, height, UiPalette.reportNote(), UiPalette.detailTable().background)
        panel.addUIElement(base).inTL(0f, 0f)
        // A null, zero or negative fraction leaves only the background surface.
        if (fraction != null && fraction > 0f) {
            // Clamping keeps the fill inside the strip: with width 200, 0.25 gives 50 and 1.4
            // gives 200.
            val filledWidth = width * fraction.coerceIn(0f, 1f)
            val filled = panel.createUIElement(filledWidth, height, false)!!
            NativeControls.surface(filled, filledWidth, height, color, color)
            // The fill uses the same top-left origin as the base, so it grows from the left edge.
            panel.addUIElement(filled).inTL(0f, 0f)
        }
        return panel
    }

    // ---- from TargetTestReportRenderer.9.kt
    // Lays out the output rows of the target test report: a header row, then each metric's cells,
    // its optional A/B bars and the geometry recorded for the report.
    private fun outputRows(
        tip: TooltipMakerAPI,
        availableWidth: Float,
        metrics: List<TargetTestReportMetric>,
        single: Boolean,
        shared: Boolean = false
    ) {
        // With no result the table spans the full available width; otherwise TargetTestSpacing
        // derives the table width.
        val width = if (result == null) availableWidth else TargetTestSpacing.tableWidth(availableWidth)
        val gap = TargetTestSpacing.contentGap
        val dpsKeys = setOf(
            "targetTest.refit.dps",
            "targetTest.theory.rawDps",
            "targetTest.theory.dps",
            "targetTest.theory.rawSustained",
            "targetTest.theory.sustained"
        )
        val dps = metrics.filter { it.key in dpsKeys }
        // Example: A values 120 and 80 and B value 150 give a maximum of 150, while single mode
        // ignores B and gives 120. NaN, infinite and negative values are dropped, and no values
        // give 0.0, which makes every bar fraction 0.
        val maximum = dps.flatMap { metric ->
            listOfNotNull(metric.a) + if (single) emptyList() else listOfNotNull(metric.b)
        }.filter { it.isFinite() && it >= 0.0 }.maxOrNull() ?: 0.0
        if (shared) {
            NativeControls.paragraph(
                tip,
                I18n.text("targetTest.theory.sharedAxis", "max" to shown(maximum)),
                color = UiPalette.reportNote(),
                padding = gap
            )
        }
        // In shared mode the headers name the weapons of the first and second plan samples, and a
        // missing sample passes null to weaponName.
        val headerA = if (shared) "A · ${weaponName(result?.plan?.samples?.getOrNull(0)?.weaponId)}" else "A"
        val headerB = if (single) {
            null
        } else if (shared) {
            "B · ${weaponName(result?.plan?.samples?.getOrNull(1)?.weaponId)}"
        } else {
            "B"
        }
        // A synthetic header row with no numbers is prepended, so rowIndex 0 is always the header
        // and real metrics start at 1.
        val rows = listOf(
            TargetTestReportMetric("targetTest.report.outputHeader", null, null, headerA, headerB)
        ) + metrics
        // Column order is label, A, then B unless single, then an A/B delta column only in shared
        // two-sided mode, giving 2, 3 or 4 cells.
        rows.forEachIndexed { rowIndex, metric ->
            val values = listOf(I18n.text(metric.key), outputRowValue(metric, metric.a, metric.textA)) +
                (if (single) emptyList() else listOf(outputRowValue(metric, metric.b, metric.textB))) +
                if (shared && !single) {
                    val value = if (rowIndex == 0) {
                        I18n.text("targetTest.report.abColumn")
                    } else if (metric.key !in dpsKeys) {
                        "—"
                    } else {
                        // Example: delta 12.34 and percent 8.0 give "+12.3 · +8.0%". A missing
                        // percent shows a dash after the dot, and a missing delta turns the whole
                        // cell into a dash. Locale.ROOT keeps the decimal point fixed.
                        metric.delta?.let { "${String.format(Locale.ROOT, "%+.1f", it)} · ${metric.percent?.let { percent -> String.format(Locale.ROOT,  "%+.1f%%", percent) } ?: "—"}" } ?: "—"
                    }
                    listOf(value)
                } else {
                    emptyList()
                }
            // The label column is wider than the value columns.
            val weights = values.indices.map { if (it == 0) 1.4f else 1f }
            // This first pass uses placeholder heights of 1 only to get cell widths; real heights
            // are measured after the cells are filled.
            val placement = TargetTestReportGrid.row(width, gap, List(values.size) { 1f }, weights)
            val row = Global.getSettings().createCustom(width, 1f, null)
            val cells = values.mapIndexed { index, value ->
                val cell = placement.cells[index]
                val customWidth = cell.width
                val customHeight = 1f
                val cellElement = row.createUIElement(customWidth, customHeight, false)
                // Only the A and B cells of the refit DPS row get the hero style and a taller bar.
                val graphicDps = metric.key == "targetTest.refit.dps" && index in 1..2
                val paragraphText = value
                val style = if (graphicDps) "reportHero" else "body"
                val color = if (graphicDps) {
                    if (shared) {
                        // A is coloured by metric.change and B by its negation, so the two sides
                        // always get opposite change colours.
                        UiPalette.detailChange(if (index == 1) metric.change else -metric.change)
                    } else if (single) {
                        UiPalette.rangeFill()
                    } else {
                        UiPalette.detailChange(if (index == 1) metric.change else -metric.change)
                    }
                } else if (index == 0) {
                    if (rowIndex == 0) UiPalette.reportLabel() else UiPalette.reportNote()
                } else if (metric.key == "targetTest.report.selfCorrection") {
                    // The value after the last " · " is read as a percentage. For example, "… ·
                    // -3.2%" gives -3.2 and sign -1, while values within ±0.05 or unparsable text
                    // stay neutral.
                    val change = value.substringAfterLast(" · ").removeSuffix("%").toDoubleOrNull()
                    val sign = when {
                        change == null -> 0
                        change > 0.05 -> 1
                        change < -0.05 -> -1
                        else -> 0
                    }
                    UiPalette.detailChange(sign)
                } else if (metric.key in setOf(
                        "targetTest.theory.typeEffect",
                        "targetTest.theory.armorEffect",
                        "targetTest.theory.shieldEffect",
                        "targetTest.theory.totalEffect"
                    ) && index in 1..2
                ) {
                    // A leading "×" and a trailing "%" are stripped. Total effect is measured
                    // against 100, so "×112%" becomes 112, then 12, then sign 1, while "×100%" is
                    // neutral.
                    val change = value.removePrefix("×").removeSuffix("%").toDoubleOrNull()
                        ?.let { if (metric.key == "targetTest.theory.totalEffect") it - 100.0 else it }
                    val sign = when {
                        change == null -> 0
                        change > 0.05 -> 1
                        change < -0.05 -> -1
                        else -> 0
                    }
                    UiPalette.detailChange(sign)
                } else if (metric.key == "targetTest.report.attainment") {
                    UiPalette.reportValue()
                } else if (shared && index in 1..2 && rowIndex > 0) {
                    UiPalette.detailChange(if (index == 1) metric.change else -metric.change)
                } else if (shared && index == 3) {
                    UiPalette.detailChange(metric.change)
                } else if (!single && index > 0) {
                    UiPalette.detailChange(if (index == 1) metric.change else -metric.change)
                } else {
                    UiPalette.reportValue()
                }
                NativeControls.paragraph(
                    cellElement,
                    paragraphText,
                    role = style,
                    color = color
                )
                // Bars are added only under the A and B cells of DPS metrics, never in the header
                // row.
                if (rowIndex > 0 && index in 1..2 && metric.key in dpsKeys) {
                    val rawValue = if (index == 1) metric.a else metric.b
                    val value = rawValue?.takeIf { it.isFinite() && it >= 0.0 }
                    // The cap is the fraction of the shared axis; for example, 80 against a
                    // maximum of 150 gives about 0.533. A non-finite or negative value yields a
                    // null cap.
                    val cap = value?.let { if (maximum > 0.0) (it / maximum).toFloat() else 0f }
                    val stripHeight = if (graphicDps) 6f else 3f
                    val strip = rangeStrip(
                        cell.width,
                        stripHeight,
                        cap,
                        if (shared) {
                            UiPalette.detailChange(if (index == 1) metric.change else -metric.change)
                        } else if (!single) {
                            UiPalette.detailChange(if (index == 1) metric.change else -metric.change)
                        } else if (graphicDps) {
                            UiPalette.rangeFill()
                        } else {
                            UiPalette.reportNote()
                        }
                    )
                    NativeControls.addMeasuredCustom(cellElement, strip, gap / 2f)
                }
                cellElement
            }
            // In the second pass each cell counts as at least sectionHeadingHeight tall, and the
            // grid recomputes positions and the row rect from these heights.
            val measured = TargetTestReportGrid.row(
                width,
                gap,
                cells.map { maxOf(it.heightSoFar, LayoutDefinitions.sectionHeadingHeight) },
                weights
            )
            // The row was created with height 1, so it must be resized to the measured height
            // before its cells are attached.
            row.position.setSize(width, measured.rect.height)
            cells.forEachIndexed { index, tooltip ->
                val cell = measured.cells[index]
                val tooltipTransform = row.addUIElement(tooltip)
                tooltipTransform.inTL(cell.x, cell.y)
            }
            // Bar fractions recorded in the geometry use the same axis; with a zero maximum they
            // are 0, and a null value stays null.
            val a = metric.a?.let { if (maximum > 0.0) (it / maximum).toFloat() else 0f }
            val b = metric.b?.let { if (maximum > 0.0) (it / maximum).toFloat() else 0f }
            reportGeometry += mapOf(
                "metric" to metric.key,
                "rect" to measured.rect,
                "columns" to weights.size,
                "axisMaximum" to maximum,
                "style" to "aligned-output",
                "abComparison" to shared,
                "bars" to listOf(mapOf("a" to a, "b" to b))
            )
            // Each finished row is added to the tooltip in order, with the content gap as spacing.
            NativeControls.addMeasuredCustom(tip, row, gap)
        }
    }

    // ---- from TargetTestReportRenderer.10.kt

    /**
     * Every later step reads the local single flag, so a result plan that disagrees with the draft
     * controls both the card reshaping and the drawing.
     */
    private fun reportCards(tip: TooltipMakerAPI, width: Float, cards: List<TargetTestReportCard>) {
        val single = result?.plan?.single ?: draft.single
        // In single mode with a DPS comparison card present, the metrics of all other visible
        // cards are pooled into one synthetic card placed after the DPS cards, and hidden cards
        // are dropped. Example: [dps, X visible with 2 metrics, Y hidden] becomes [dps,
        // singleOutput with X's 2 metrics]. If nothing is pooled, only the DPS cards remain.
        val singleCards = if (single && cards.any { it.key == "targetTest.report.dpsComparison" }) {
            val statistics = cards
                .filter { it.key != "targetTest.report.dpsComparison" && it.visible }
                .flatMap { it.metrics }
            // Keeps every DPS comparison card whether visible or not, so hiding is still decided
            // later by the visible filter.
            val others = cards.filter { it.key == "targetTest.report.dpsComparison" }
            others + if (statistics.isEmpty()) emptyList() else listOf(
                TargetTestReportCard("targetTest.report.singleOutput", statistics)
            )
        } else cards
        val shownCards = if (single) {
            // Clearing b and textB here means no later branch can draw a side-B value for a single
            // run.
            singleCards.map { card -> card.copy(metrics = card.metrics.map { metric -> metric.copy(b = null, textB = null) }) }
        } else singleCards
        val gap = TargetTestSpacing.contentGap
        // In comparison mode each defense or DPS card becomes two cards. The B copy moves b and
        // textB into the a slots so the same side-A drawing code renders side B. Both copies keep
        // the same scaleMaximum, so their bars share one axis.
        val displayCards = shownCards.flatMap { card ->
            if ((!card.defenseCard && !card.dpsCard) || single) return@flatMap listOf(card)
            listOf(
                card.copy(
                    key = if (card.defenseCard) "targetTest.theory.defenseCardA" else "targetTest.report.dpsA",
                    metrics = card.metrics.map { metric ->
                    metric.copy(b = null, textB = null)
                },
                    card.scaleMaximum
                ),
                card.copy(
                    key = if (card.defenseCard) "targetTest.theory.defenseCardB" else "targetTest.report.dpsB",
                    metrics = card.metrics.map { metric ->
                    metric.copy(a = metric.b, b = null, textA = metric.textB, textB = null)
                },
                    card.scaleMaximum
                ))
        }
        // Coerced to at least 1 so that chunked(columns) never receives 0, which it rejects with
        // an exception.
        val columnsNeeded = displayCards.count { it.visible }.coerceAtLeast(1)
        // When defense or DPS cards are present, the grid is limited to 1 column in single mode
        // and 2 otherwise. Example: grid offers 4 columns and 3 cards are visible in comparison
        // mode, so columns = min(3, min(4, 2)) = 2.
        val requestedColumns = if (displayCards.any { it.defenseCard || it.dpsCard }) {
            if (single) 1 else (TargetTestReportGrid.columns(width)).coerceAtMost(2)
        } else TargetTestReportGrid.columns(width)
        val columns = columnsNeeded.coerceAtMost(requestedColumns)
        // All cards get the width of one cell from an equal-weight row of `columns` cells,
        // including cards in a shorter last row.
        val cardWidth = TargetTestReportGrid.row(width, gap, List(columns) { 1f }).cells.first().width
        val cardGeometry = NativeFlowBoxLayout(cardWidth, gap)
        // Each chunk becomes one row panel. content collects a (holder, text, measurement) triple
        // per card so the row height can be found before anything is sized.
        displayCards.filter { it.visible }.chunked(columns).forEach { chunk ->
            val content = chunk.map { card ->
                val metric = card.metrics.first()
                // Created with height 1 as a placeholder; the real size is set from the row layout
                // further down.
                val holder = Global.getSettings().createCustom(cardWidth, 1f, null)
                val innerWidth = cardGeometry.contentWidth
                val text = holder.createUIElement(innerWidth, 1f, false)
                // Title order: an explicit title first. For a defense card, the weapon name of
                // plan sample 0 or 1 (the B card uses index 1), falling back to draft a or b, then
                // to the key's text. A one-metric card uses its metric title; otherwise the key's
                // text.
                val cardTitle = card.title ?: if (card.defenseCard) {
                    val index = if (card.key == "targetTest.theory.defenseCardB") 1 else 0
                    val weaponId = result?.plan?.samples?.getOrNull(index)?.weaponId
                        ?: if (index == 0) draft.a else draft.b
                    weaponId?.let { weaponName(it) } ?: I18n.text(card.key)
                } else if (card.metrics.size == 1) metricTitle(metric) else I18n.text(card.key)
                NativeControls.paragraph(
                    text, cardTitle, role = "reportHeading",
                    color = UiPalette.reportLabel()
                )
                if (card.defenseCard) {
                    val total = card.metrics.firstOrNull { it.key == "targetTest.theory.totalEffect" }
                    val totalText = total?.textA ?: "—"
                    // Reads a total text such as "×112%" as 112.0; 112 − 100 = 12 gives change 1.
                    // Values within ±0.05 of 100, or text that does not parse, give 0.
                    val totalScale = totalText.removePrefix("×").removeSuffix("%").toDoubleOrNull()
                    val totalChange = totalScale?.minus(100.0)?.let { if (it > 0.05) 1 else if (it < -0.05) -1 else 0 } ?: 0
                    val corrected = card.metrics.firstOrNull { it.key == "targetTest.theory.dps" }
                    NativeControls.paragraph(text, I18n.text("targetTest.theory.resultHero", "dps" to shown(corrected?.a), "change" to totalText),
                        role = "heading", color = UiPalette.reportValue(), padding = gap).also {
                        // Highlights the corrected DPS and total strings inside the hero sentence;
                        // they must appear verbatim in the localized text to be coloured.
                        it.setHighlight(shown(corrected?.a), totalText)
                        it.setHighlightColors(UiPalette.rangeFill(), UiPalette.detailChange(totalChange))
                    }
                    NativeControls.paragraph(text, I18n.text("targetTest.theory.sharedAxis", "max" to shown(card.scaleMaximum)),
                        color = UiPalette.reportNote(), padding = gap)
                    // The rows are drawn in this fixed order, and keys missing from the card are
                    // skipped. The three adjusted keys get the range fill colour and the emphasis
                    // flag.
                    listOf(
                        "targetTest.theory.rawDps",
                        "targetTest.theory.dps",
                        "targetTest.theory.rawSustained",
                        "targetTest.theory.sustained",
                        "targetTest.refit.dps"
                    ).forEach { key ->
                        card.metrics.firstOrNull { metric -> metric.key == key }?.let { item ->
                            val adjusted = key == "targetTest.theory.dps" ||
                                key == "targetTest.theory.sustained" ||
                                key == "targetTest.refit.dps"
                            side(
                                text, gap, innerWidth, I18n.text(key),
                                TargetTestReportPresentation.format(item.key, item.a),
                                card.fraction(item, true),
                                if (adjusted) UiPalette.rangeFill() else UiPalette.reportValue(),
                                adjusted
                            )
                        }
                    }
                    // The attainment and its difference from theory always use side A, because a
                    // split B card already carries its values in the a slots.
                    card.metrics.firstOrNull { it.key == "targetTest.report.attainment" }?.let { item ->
                        val comparison = card.againstTheory(true)
                        NativeControls.paragraph(text, I18n.text("targetTest.report.attainmentValue", "rate" to shown(item.a)),
                            padding = gap, color = UiPalette.detailChange(comparison.change))
                        NativeControls.paragraph(text, I18n.text("targetTest.report.theoryDifference",
                            "delta" to (comparison.delta?.let { "%+.1f".format(Locale.ROOT, it) } ?: "—")), padding = gap / 2f,
                            color = UiPalette.reportNote())
                    }
                    NativeControls.paragraph(text, I18n.text("targetTest.theory.modifierDetails"), padding = gap,
                        color = UiPalette.reportNote())
                    // Every metric with textA gets a modifier line, so metrics already drawn above
                    // can appear again here.
                    card.metrics.filter { it.textA != null }.forEach { item ->
                        val effect = item.textA?.removePrefix("×")?.removeSuffix("%")?.toDoubleOrNull()
                            ?.let { if (item.key == "targetTest.theory.totalEffect") it - 100.0 else it }
                        val change = effect?.let { if (it > 0.05) 1 else if (it < -0.05) -1 else 0 } ?: 0
                        NativeControls.paragraph(text, I18n.text(item.key) + "  " + item.textA, padding = gap / 2f,
                            color = UiPalette.reportNote()).also {
                            // textA is known to be non-null from the filter above.
                            it.setHighlight(checkNotNull(item.textA))
                            it.setHighlightColors(UiPalette.detailChange(change))
                        }
                    }
                } else if (!card.dpsCard && (card.metrics.size > 1 || card.key.startsWith("targetTest.air."))) {
                    // Metric columns = min(metric count, floor(innerWidth / 240) but at least 1,
                    // 3). Example: innerWidth 520 with 5 metrics gives 2 columns and groups of 2,
                    // 2 and 1.
                    val metricColumns = card.metrics.size.coerceAtMost((innerWidth / 240f).toInt().coerceAtLeast(1))
                        .coerceAtMost(3)
                    card.metrics.chunked(metricColumns).forEach { group ->
                        val valueWidth = TargetTestReportGrid.row(innerWidth, gap, List(metricColumns) { 1f })
                            .cells.first().width
                        // Each group of metrics is laid out in its own row container inside the
                        // card text.
                        val row = Global.getSettings().createCustom(innerWidth, 1f, null)
                        val elements = group.map { item ->
                            val elementText = row.createUIElement(valueWidth, 1f, false)
                            NativeControls.paragraph(
                                elementText, metricTitle(item),
                                color = UiPalette.reportLabel()
                            )
                            val a = item.textA ?: TargetTestReportPresentation.format(item.key, item.a)
                            val b = item.textB ?: TargetTestReportPresentation.format(item.key, item.b)
                            // Side A is always kept and side B only when not single, so this
                            // yields [true] or [true, false].
                            val rows = listOf(true, false).filter { side -> side == false && single == false || side == true || !single }
                            rows.forEach { side ->
                                val value = if (side) a else b
                                // Side B uses the negated change, so the two sides are coloured as
                                // opposites of one comparison.
                                val color = UiPalette.detailChange(if (side) item.change else -item.change)
                                NativeControls.paragraph(elementText, (if (single) "" else if (side) "A  " else "B  ") + value,
                                    padding = gap / 2f, color = color, role = "heading")
                                item.displayFraction(side)?.let {
                                    NativeControls.addMeasuredCustom(
                                        elementText, rangeStrip(valueWidth, 5f, it, color)
                                    , gap / 2f)
                                }
                            }
                            // A points difference is added only in comparison mode, for comparable
                            // metrics drawn as proportions.
                            if (!single && item.comparable && item.preset.graphic == TargetTestReportPresentation.Graphic.PROPORTION) {
                                NativeControls.paragraph(
                                    elementText,
                                    I18n.text("targetTest.report.points", "delta" to (item.delta?.let { "%+.1f".format(Locale.ROOT, it) } ?: "—"))
                                    , padding = gap / 2f, color = UiPalette.detailChange(item.change)
                                )
                            }
                            elementText
                        }
                        // Cell heights are at least two section-heading heights. A short last
                        // group is padded with weight-1 cells so its cells keep the same width as
                        // full groups.
                        val rowPlan = TargetTestReportGrid.row(
                            innerWidth, gap,
                            elements.map { item ->
                                item.heightSoFar.coerceAtLeast(LayoutDefinitions.sectionHeadingHeight * 2f)
                            } + List(metricColumns - group.size) { 1f }
                        )
                        // The row was created with height 1 and is resized once its content height
                        // is known.
                        row.position.setSize(innerWidth, rowPlan.rect.height)
                        elements.forEachIndexed { index, element ->
                            row.addUIElement(element).inTL(rowPlan.cells[index].x, rowPlan.cells[index].y)
                        }
                        NativeControls.addMeasuredCustom(text, row, gap)
                    }
                } else if (card.metrics.size > 1) {
                    // Reached by DPS cards and by other multi-metric cards outside the air family.
                    // Single runs and singleSide cards draw side A only.
                    val sides = if (single || card.singleSide) listOf(true) else listOf(true, false)
                    sides.forEach { sideA ->
                        val sideName = if (card.key == "targetTest.report.dpsB") "B" else if (sideA) "A" else "B"
                        val comparison = card.againstTheory(sideA)
                        val rate = card.metrics.firstOrNull { it.key == "targetTest.report.attainment" }?.let { if (sideA) it.a else it.b }
                        val rateStatus = NativeControls.paragraph(
                            text,
                            (if (single) "" else "$sideName · ") + I18n.text("targetTest.report.attainmentValue", "rate" to shown(rate)),
                            padding = gap, color = UiPalette.reportNote()
                        )
                        // The highlight is built as shown(rate) + "%", so it only colours text
                        // where the localized attainment string prints that exact sequence.
                        rateStatus.setHighlight(shown(rate) + "%")
                        rateStatus.setHighlightColors(UiPalette.detailChange(comparison.change))
                        card.metrics.filter { it.key != "targetTest.report.attainment" }.forEach { item ->
                            val value = if (sideA) item.a else item.b
                            val primary = item.key == "targetTest.refit.dps"
                            side(text, gap, innerWidth, I18n.text(item.key),
                                TargetTestReportPresentation.format(item.key, value), card.fraction(item, sideA),
                                if (primary) UiPalette.rangeFill() else UiPalette.reportValue(), primary)
                        }
                        // With no theory delta this branch shows "-", while the defense branch
                        // shows "—".
                        val delta = comparison.delta?.let { "%+.1f".format(Locale.ROOT, it) } ?: "-"
                        val theoryDelta = NativeControls.paragraph(text, I18n.text("targetTest.report.theoryDifference",
                            "delta" to delta), padding = gap / 2f,
                            color = UiPalette.reportNote())
                        theoryDelta.setHighlight(delta)
                        theoryDelta.setHighlightColors(UiPalette.detailChange(comparison.change))
                    }
                } else {
                    // The one-metric fallback labels each side with a weapon name from the result
                    // rounds, falling back to draft a and b. DPS and intercept percentage are
                    // drawn with emphasis.
                    side(text, gap, innerWidth, "A · ${weaponName(result?.rounds?.getOrNull(0)?.weaponId ?: draft.a)}",
                        metric.textA ?: TargetTestReportPresentation.format(metric.key, metric.a), metric.displayFraction(true),
                        UiPalette.detailChange(metric.change),
                        metric.key in setOf("targetTest.refit.dps", "targetTest.air.interceptPercent"))
                    if (!single) side(text, gap, innerWidth, "B · ${weaponName(result?.rounds?.getOrNull(1)?.weaponId ?: draft.b)}",
                        metric.textB ?: TargetTestReportPresentation.format(metric.key, metric.b), metric.displayFraction(false),
                        UiPalette.detailChange(-metric.change),
                        metric.key in setOf("targetTest.refit.dps", "targetTest.air.interceptPercent"))
                }
                // The status note appears only in comparison mode, outside split defense and DPS
                // cards, for metrics with a preference or for refit DPS. It reports missing data,
                // unranked, or equal, checked in that order; a decided comparison adds nothing.
                if (!single && !card.defenseCard && !card.dpsCard && (metric.preset.preference != 0 || metric.key == "targetTest.refit.dps")) {
                    (when {
                        metric.a == null || metric.b == null -> "targetTest.chart.noData"
                        !metric.comparable -> "targetTest.chart.unranked"
                        metric.change == 0 -> "targetTest.chart.equal"
                        else -> null
                    })?.let { status -> NativeControls.paragraph(text, I18n.text(status), color = UiPalette.reportNote()) }
                }
                // The card's natural height is the text height, but at least two section-heading
                // heights.
                val measured = cardGeometry.prepare(
                    text.heightSoFar, LayoutDefinitions.sectionHeadingHeight * 2f
                )
                Triple(holder, text, measured)
            }
            // The row height comes from the tallest card. Filler cells of height 1 keep a partial
            // last row on the same cell widths as full rows.
            val row = TargetTestReportGrid.row(
                width, gap,
                content.map { (_, _, measured) -> measured.naturalHeight } + List(columns - chunk.size) { 1f }
            )
            // One panel per row holds all its card holders and is appended to the tooltip as a
            // single block.
            val panel = Global.getSettings().createCustom(width, row.rect.height, null)
            content.forEachIndexed { index, (holder, text, measured) ->
                val cell = row.cells[index]
                // finish stretches each card to the shared row height, so backgrounds in one row
                // line up.
                val cardPlan = measured.finish(row.rect.height)
                // The record uses the row height rather than the card's own height, plus each
                // bar's preset data and display fractions for both sides.
                reportGeometry += mapOf(
                    "metric" to chunk[index].key, "contentGeometryOwner" to "compiled-native-flow-box",
                    "rect" to cell.copy(height = row.rect.height), "columns" to columns,
                    "change" to chunk[index].metrics.first().change,
                    "axisMaximum" to chunk[index].scaleMaximum,
                    "defenseCard" to chunk[index].defenseCard,
                    "theoryChangeA" to chunk[index].againstTheory(true).change,
                    "theoryChangeB" to chunk[index].againstTheory(false).change,
                    "metrics" to chunk[index].metrics.map { it.key },
                    "bars" to chunk[index].metrics.map { item -> mapOf(
                        "metric" to item.key, "unit" to item.preset.unit.name,
                        "source" to item.preset.source.name, "graphic" to item.preset.graphic.name,
                        "axisGroup" to item.preset.axisGroup, "baseline" to item.preset.baseline,
                        "comparable" to item.comparable,
                        "a" to item.displayFraction(true), "b" to item.displayFraction(false)
                    ) }
                )
                // The holder gets its final size only now, after the row height is fixed.
                holder.position.setSize(cardPlan.background.width, cardPlan.background.height)
                val background = holder.createUIElement(
                    cardPlan.background.width, cardPlan.background.height, false
                )
                // Cards containing refit DPS get the primary surface colour; all others use the
                // content colour.
                NativeControls.surface(background, cardPlan.background.width, cardPlan.background.height,
                    UiPalette.reportNote(),
                    if (chunk[index].metrics.any { metric -> metric.key == "targetTest.refit.dps" })
                        UiPalette.reportPrimarySurface() else UiPalette.reportContent())
                // The background is added to the holder before the text element.
                holder.addUIElement(background).inTL(cardPlan.background.x, cardPlan.background.y)
                holder.addUIElement(text).inTL(cardPlan.content.x, cardPlan.content.y)
                panel.addComponent(holder).inTL(cell.x, cell.y)
            }
            // The row panel is appended to the tooltip with the content gap, so rows stack in
            // chunk order.
            NativeControls.addMeasuredCustom(tip, panel, gap)
        }
    }

    // ---- from TargetTestReportRenderer.11.kt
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
        armor == null && efficiency == null -> value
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

    // ---- from TargetTestReportRenderer.12.kt
    /**
     * Nothing is drawn, heading included, when every side is null. Each index also reads
     * result.rounds[index], so rounds needs at least values.size entries.
     */
    private fun renderInterceptionGroup(tip: TooltipMakerAPI, width: Float, result: TargetTestComparisonResult, titleKey: String, values: List<TargetTestAirResult?>) {
        if (values.all { it == null }) return
        reportHeading(tip, I18n.text(titleKey), TargetTestSpacing.contentGap)
        values.indices.forEach { renderInterceptionRound(tip, width, result, titleKey, values, it) }
    }

    private fun renderInterceptionRound(
        tip: TooltipMakerAPI,
        width: Float,
        result: TargetTestComparisonResult,
        titleKey: String,
        values: List<TargetTestAirResult?>,
        index: Int
    ) {
        // Only index 0 is labelled A; every other index is labelled B.
        val prefix = if (index == 0) "A · " else "B · "
        val evaluation = values.getOrNull(index)
        NativeControls.paragraph(tip, prefix + weaponName(result.rounds[index].weaponId), color = UiPalette.reportValue())
        if (evaluation == null) {
            NativeControls.paragraph(tip, I18n.text("targetTest.air.noThreats"), color = UiPalette.reportNote())
            return
        }

        val summary = TargetTestReportPresentation.composition(evaluation)
        // An unclosed composition shows a warning in the negative change color and stops before
        // any figures.
        if (!summary.closed) {
            NativeControls.paragraph(tip, I18n.text("targetTest.report.unclosed"), color = UiPalette.detailChange(-1))
            return
        }
        // This return also keeps the percentage below from dividing by zero.
        if (summary.observed == 0) {
            NativeControls.paragraph(tip, I18n.text("targetTest.air.noThreats"))
            return
        }
        // For example, before 3 and observed 4 give shown(75.0), which is "75.0%".
        val interceptionText = shown(100.0 * summary.before / summary.observed) + "%"
        // 1 - index picks the other side of a pair, and getOrNull yields null when that index is
        // out of range.
        val sibling = values.getOrNull(1 - index)
        // The direction stays 0, which is neutral color, unless there are exactly two values and
        // the pair is comparable. In that case the metric's change between the two
        // interceptPercent values colors the headline.
        val direction = if (values.size == 2 && TargetTestReportPresentation.comparableAir(evaluation, sibling)) {
            TargetTestReportMetric("targetTest.air.interceptPercent", evaluation.interceptPercent, sibling?.interceptPercent).change
        } else 0
        NativeControls.paragraph(tip, interceptionText, "reportHero", UiPalette.detailChange(direction))
        NativeControls.paragraph(tip, I18n.text("targetTest.air.destroyed") + "  " + summary.before + "/" + summary.observed, color = UiPalette.reportNote())

        val segments = TargetTestReportCharts.composition(width, summary)
        NativeControls.addMeasuredCustom(tip, TargetTestReportCharts.render(width, 10f, segments), TargetTestSpacing.contentGap / 2)
        // Destroyed is already shown in the line above, so the filter drops it along with all zero
        // counts. Unresolved and pending are merged into one row.
        val detailRows = listOf(
            "targetTest.air.destroyed" to summary.before,
            "targetTest.air.lateInterception" to summary.late,
            "targetTest.air.leaked" to summary.leaked,
            "targetTest.air.unresolved" to (summary.unresolved + summary.pending),
            "targetTest.air.withdrawn" to summary.withdrawn
        ).filter { (key, value) -> value > 0 && key != "targetTest.air.destroyed" }
        // getValue throws for a missing key, so every key that can reach detailRows must be listed
        // here.
        val roleByKey = mapOf(
            "targetTest.air.destroyed" to "before",
            "targetTest.air.lateInterception" to "late",
            "targetTest.air.leaked" to "leaked",
            "targetTest.air.unresolved" to "unknown",
            "targetTest.air.withdrawn" to "withdrawn"
        )
        for ((key, value) in detailRows) {
            val label = NativeControls.paragraph(tip, I18n.text(key) + "  " + value, color = UiPalette.reportLabel())
            label.setHighlight(value.toString())
            label.setHighlightColors(TargetTestReportCharts.color(roleByKey.getValue(key)))
        }
        // The rectangle sits at the origin with the same width and 10f height passed to the chart
        // render call above.
        reportGeometry.add(mapOf(
            "metric" to titleKey,
            "side" to index,
            "style" to "composition-chart",
            "rect" to LayoutRect(0f, 0f, width, 10f),
            "observed" to summary.observed,
            "closed" to summary.closed,
            "parts" to segments
        ))
    }

    // Uses the given text when present, otherwise formats the number; attainment gets a percent sign when finite.
    private fun outputRowValue(metric: TargetTestReportMetric, number: Double?, text: String?): String =
        text ?: (TargetTestReportPresentation.format(metric.key, number) +
            if (metric.key == "targetTest.report.attainment" && number != null && number.isFinite()) "%" else "")

    private fun metricTitle(item: TargetTestReportMetric): String = I18n.text(item.key)

    // One side of a report card: a highlighted line, followed by a fill strip when a fraction is given.
    private fun side(
        text: TooltipMakerAPI,
        gap: Float,
        innerWidth: Float,
        name: String,
        value: String,
        fraction: Float?,
        color: Color,
        emphasis: Boolean = false
    ) {
        // Emphasis uses the hero text style and doubles the strip height from 4f to 8f.
        val stripHeight = if (emphasis) 8f else 4f
        val label = NativeControls.paragraph(text, "$name  $value", if (emphasis) "reportHero" else "body", UiPalette.reportNote(), gap)
        label.setHighlight(value)
        label.setHighlightColors(color)
        if (fraction == null) return
        val strip = Global.getSettings().createCustom(innerWidth, stripHeight, null)
        val track = strip.createUIElement(innerWidth, stripHeight, false)
        NativeControls.surface(track, innerWidth, stripHeight, UiPalette.reportNote(), UiPalette.detailTable().background)
        strip.addUIElement(track).inTL(0f, 0f)
        // The fill is laid over the track at the same origin, so with innerWidth 200 and fraction
        // 0.25 the first 50 units are colored.
        if (fraction > 0f) {
            val fillWidth = innerWidth * fraction
            val fill = strip.createUIElement(fillWidth, stripHeight, false)
            NativeControls.surface(fill, fillWidth, stripHeight, color, color)
            strip.addUIElement(fill).inTL(0f, 0f)
        }
        NativeControls.addMeasuredCustom(text, strip, gap / 2f)
    }

}
