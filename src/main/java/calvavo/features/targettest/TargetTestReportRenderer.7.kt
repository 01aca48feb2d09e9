/*
 * Renders the target-test comparison report into a tooltip. The reference analysis handles one
 * round at a time. For each round it shows three labelled DPS readouts, each followed by a bar
 * chart, and all charts share one axis. The interception analysis passes nested levels of each
 * round's air data to renderInterceptionAnalysisGroup. Each readout row is laid out twice: once
 * with placeholder heights to get the column widths, then again with the measured cell heights.
 * Every chart's geometry is appended to reportGeometry.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.TooltipMakerAPI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import calvavo.game.ui.NativeControls
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.style.Typography
import calvavo.ui.style.UiPalette

class TargetTestReportRenderer {
    /**
     * Gets one map per reference chart drawn, holding its quantity, side, rect, axis maximum,
     * chart parts and readout columns; entries are only added.
     */
    private val reportGeometry = mutableListOf<Map<String, Any?>>()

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
        renderInterceptionAnalysisGroup(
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
        renderInterceptionAnalysisGroup(
            tip,
            width,
            result,
            childOrdnanceTitle,
            parents.map { it?.attacks }
        )
        // The third level, two attacks deep, exists only when the profile has a wing.
        if (result.plan.profile.wing != null) {
            renderInterceptionAnalysisGroup(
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

}
