/*
 * Turns a target test comparison into tooltip content that shows how each of two weapon rounds, A
 * and B, intercepted incoming threats. For each round, renderInterceptionGroup hands off to
 * renderInterceptionRound, which writes a headline percentage, a composition chart and one row per
 * outcome count. It also logs each chart's layout in reportGeometry. The side helper builds one
 * line of a report card with an optional fill strip, and the companion formatters turn weapon ids
 * and numbers into display text.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.TooltipMakerAPI
import calvavo.game.ui.NativeControls
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.ui.style.UiPalette
import java.awt.Color
import java.util.Locale

// This file holds one part of TargetTestReportRenderer: the interception analysis
// groups, the output row values and the report card sides, plus the helper formatters
// in its companion object.
// Members of the same class declared in other parts, used here:
//   private fun reportHeading(tip: TooltipMakerAPI, text: String, padding: Float): LabelAPI
class TargetTestReportRenderer {
    /**
     * Grows by one entry for each composition chart drawn, holding its metric key, side index,
     * style, rectangle, observed count, closed flag and segments.
     */
    private val reportGeometry = mutableListOf<Map<String, Any?>>()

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
}
