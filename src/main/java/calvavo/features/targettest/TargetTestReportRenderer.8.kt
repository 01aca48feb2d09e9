/*
 * Turns a list of report metrics into tooltip content and draws progress-style range strips. On
 * the details page the metrics become statistic rows. Otherwise, in single mode, the visible
 * metrics are merged into one titled card, and in other modes each metric gets its own card.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import calvavo.game.ui.NativeControls
import calvavo.ui.style.UiPalette
import java.awt.Color

// Picks and lays out report cards for a metric list, and draws filled range strips.
internal class TargetTestReportRenderer(
    private val draft: TargetTestComparison,
    private val result: TargetTestComparisonResult?,
    private val reportPage: TargetTestRefitDialog.ReportCommand
) {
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
}
