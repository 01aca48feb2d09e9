/*
 * Renders two report sections: a per-side summary of counter accounting rules taken from a
 * finished comparison result, and the compact theory block for the floating settings panel, which
 * reads the renderer's draft comparison. Both sections build TargetTestReportMetric rows and pass
 * them to the shared row renderers. theoryDefense picks the armor and shield values that feed both
 * adjustedTheory and the total-effect row, so the adjusted DPS and its change text use the same
 * defense. Each accounting rule that is drawn is also reported through the observe callback,
 * together with its layout and values.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import calvavo.game.ui.NativeControls
import calvavo.localization.I18n
import calvavo.ui.style.UiPalette

// Part of the TargetTestReportRenderer class: the accounting summary, the defense and theory
// lookups, and the compact setup theory block.
// Members declared in the class's other parts that are used here:
//   private fun renderArmorCurve(tip: TooltipMakerAPI, width: Float, raw: TargetTestTheory?, profile: TargetTestProfile, target: TargetTestTarget, settings: TargetTestSettings, height: Float)
//   private fun reportHeading(tip: TooltipMakerAPI, text: String, padding: Float): LabelAPI
//   private fun statisticRows(tip: TooltipMakerAPI, availableWidth: Float, metrics: List<TargetTestReportMetric>)
//   fun outputRows(tip: TooltipMakerAPI, width: Float, metrics: List<TargetTestReportMetric>, single: Boolean, extra: Boolean = false)
//   private fun recordForSide(result: TargetTestComparisonResult, entry: TargetTestAccountingRules.Record, side: Int): TargetTestAccountingRules.Record?
//   private fun qualityOf(record: TargetTestAccountingRules.Record?): String?
//   private fun adjustValues(profile: TargetTestProfile, armor: Float?, efficiency: Float?, value: TargetTestTheory.Values?): TargetTestTheory.Values?
//   private fun changeText(armor: Float?, efficiency: Float?, value: TargetTestTheory.Values?): String?
//   companion object
class TargetTestReportRenderer(
    private val draft: TargetTestComparison,
    private val observe: (String, Map<String, Any?>) -> Unit,
) {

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
            val a = recordForSide(result, rule, 0)
            val b = recordForSide(result, rule, 1)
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
                    textA = qualityOf(a),
                    textB = if (result.plan.single) null else qualityOf(b),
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
            a = adjustValues(profile, armor, efficiency, rawTheory.a),
            b = adjustValues(profile, armor, efficiency, rawTheory.b),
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
                    changeText(armor, efficiency, raw?.a),
                    changeText(armor, efficiency, raw?.b),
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

}
