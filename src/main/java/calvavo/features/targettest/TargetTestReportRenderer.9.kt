/*
 * Renders the output section of a target-test comparison into a tooltip as an aligned table, with
 * one custom row per metric. Each row's cell texts are built first and laid out in a provisional
 * grid to get column widths. The cells are then filled with styled paragraphs and optional
 * proportional bars, and the row is remeasured so its height fits the tallest cell before the
 * cells are placed. All DPS bars share one axis, and every row appends a geometry record to the
 * caller's list.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.TooltipMakerAPI
import java.util.Locale
import calvavo.game.ui.NativeControls
import calvavo.localization.I18n
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.style.UiPalette

/**
 * reportGeometry belongs to the caller and is only appended to here, so repeated renders keep
 * adding entries.
 */
class TargetTestReportRenderer(
    private val result: TargetTestComparisonResult?,
    private val reportGeometry: MutableList<Map<String, Any?>>
) {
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
                bottom = gap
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
                    style = style,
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

}
