/*
 * Lays out the theory-versus-measurement section of a target test report inside a tooltip, for
 * side A alone or an A/B pair. renderTheory first derives the target's armor and shield efficiency
 * and an adjusted theory from the raw one. It then draws one of three things: raw DPS cards alone
 * for air-defense profiles, a single defense-effect card when nothing has been measured, or
 * reference-analysis and conditions columns once a result exists. Measured runs add per-side
 * damage-share pie charts, and their geometry is collected in reportGeometry. Without a result,
 * the armor curve and, if notes are shown, a full theory table follow.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.Alignment
import com.fs.starfarer.api.ui.TooltipMakerAPI
import calvavo.game.ui.NativeControls
import calvavo.localization.I18n
import calvavo.ui.style.UiPalette

/**
 * A null result means nothing has been measured yet, and every branch below switches to its
 * theory-only form; draft supplies the single-or-pair choice until result.plan is available.
 */
class TargetTestReportRenderer(
    private val draft: TargetTestComparison,
    private val result: TargetTestComparisonResult?,
    private val showNotes: Boolean
) {
    /**
     * Grows by one map per pie chart drawn, holding the chart's own geometry plus its side letter
     * and a fixed page tag; nothing here ever clears it.
     */
    private val reportGeometry = mutableListOf<Map<String, Any?>>()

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

}
