/*
 * Renders a finished target-test comparison into a tooltip as one of three report pages: OVERVIEW,
 * ANALYSIS or DETAILS. renderResult first appends the notices that every page shares, such as
 * unsupported accounting rules, test conditions, air timeouts, rejected damage and confidence. It
 * then branches on the page fixed at construction, and the OVERVIEW and ANALYSIS branches return
 * early. Side A is always the first round. Side B is the second round or an all-zero placeholder,
 * so every section can be written for two sides without null checks on the round itself. Each
 * paragraph, heading or card is appended below the previous one, so call order is the on-screen
 * order.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.TooltipMakerAPI
import calvavo.game.ui.NativeControls
import calvavo.localization.I18n
import calvavo.ui.layout.GameWindowLayout
import calvavo.ui.style.UiPalette
import java.util.Locale

/**
 * The page is a constructor value that never changes, so a different page needs a new renderer
 * built with another ReportCommand. The instance passes itself as `this` to the detail and
 * explanation helpers.
 */
class TargetTestReportRenderer(
    private val reportPage: TargetTestRefitDialog.ReportCommand
) {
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
                val cards = mutableListOf(renderResultAirCard(plan, tip, countTitle,
                    a.air, b.air, extra))
                // Wing profiles add a second card for what the aircraft launched, using the wing's
                // attack stats and attack damage. It is titled launches for LONGBOW and ordnance
                // for others.
                if (plan.profile.wing != null) {
                    val interceptTitle = if (plan.profile == TargetTestProfile.LONGBOW)
                        "targetTest.air.launchTitle" else "targetTest.air.ordnanceTitle"
                    cards.add(renderResultAirCard(plan, tip, interceptTitle,
                        a.air?.attacks, b.air?.attacks,
                        listOf(TargetTestReportMetric("targetTest.bomber.damage",
                            a.air?.attackDamage?.toDouble(), b.air?.attackDamage?.toDouble()))))
                }
                // With a wing, warhead stats sit one level deeper, under the aircraft's attacks.
                // Without a wing, the attacks object itself is the warhead level. The warhead card
                // is added only if either side has it.
                val warheadA = if (plan.profile.wing != null) a.air?.attacks?.attacks else a.air?.attacks
                val warheadB = if (plan.profile.wing != null) b.air?.attacks?.attacks else b.air?.attacks
                if (warheadA != null || warheadB != null) cards.add(renderResultAirCard(plan, tip, "targetTest.air.warheadTitle",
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
                renderResultAirDetails(plan, this, tip, width, countTitle, a.air, b.air,
                    plan.profile.wing != null)
                if (plan.profile.wing != null) {
                    val interceptTitle = if (plan.profile == TargetTestProfile.LONGBOW)
                        "targetTest.air.launchTitle" else "targetTest.air.ordnanceTitle"
                    renderResultAirDetails(plan, this, tip, width, interceptTitle,
                        a.air?.attacks, b.air?.attacks, false)
                }
                val warheadA = if (plan.profile.wing != null) a.air?.attacks?.attacks else a.air?.attacks
                val warheadB = if (plan.profile.wing != null) b.air?.attacks?.attacks else b.air?.attacks
                if (warheadA != null || warheadB != null) {
                    renderResultAirDetails(plan, this, tip, width, "targetTest.air.warheadTitle",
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
            cards(tip, width, renderResultChannelMetrics(a, b, plan) { it.window })
            if (result.rounds.any { it.tail.damage > 0.0 || it.tail.emp > 0.0 }) {
                reportHeading(tip, I18n.text("targetTest.refit.tail"), TargetTestSpacing.contentGap)
                cards(tip, width, renderResultChannelMetrics(a, b, plan) { it.tail })
            }
            reportHeading(tip, I18n.text("targetTest.refit.timing"), TargetTestSpacing.contentGap)
            // The ammo metric is null for a side whose weapon does not use ammo. The formatted
            // ammo text for each side is passed alongside the numbers.
            val timing = listOf(
                TargetTestReportMetric("targetTest.refit.firing", a.firingSeconds.toDouble(), b.firingSeconds.toDouble()),
                TargetTestReportMetric("targetTest.refit.settling", a.settlingSeconds.toDouble(), b.settlingSeconds.toDouble()),
                TargetTestReportMetric("targetTest.refit.ammo",
                    a.ammoConsumed.takeIf { a.usesAmmo }?.toDouble(), b.ammoConsumed.takeIf { b.usesAmmo }?.toDouble(),
                    renderResultAmmo(a), renderResultAmmo(b))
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
                    "targetTest.theory.ammo" to { x: TargetTestTheory.Values -> x.ammo.toDouble() },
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
            renderResultExplanations(this, tip, width, "targetTest.notes.readings", listOf(
                "targetTest.refit.dps" to "targetTest.refit.dpsHint",
                "targetTest.theory.rawDps" to "targetTest.theory.hint",
                "targetTest.theory.sustained" to "targetTest.theory.dpsBasis",
                "targetTest.theory.damage" to "targetTest.theory.damageBasis",
                "targetTest.page.analysis" to "targetTest.notes.defenseText"
            ))
            renderResultExplanations(this, tip, width, "targetTest.notes.comparisons", listOf(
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
            if (scenario.isNotEmpty()) renderResultExplanations(this, tip, width, "targetTest.notes.scenario", scenario)
        }
    }

}
