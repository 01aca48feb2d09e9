/*
 * Renders the statistic and analysis sections of a target-test report into a tooltip, and appends
 * a geometry map for each block drawn to the caller-owned reportGeometry list, in drawing order.
 * Statistic rows become a native table when fixed columns fit, and wrapped label/value
 * descriptions otherwise. Analysis columns put an outputs block and an optional defense block side
 * by side, or stack them when the width profile has one slot.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.Alignment
import com.fs.starfarer.api.ui.LabelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import calvavo.game.ui.NativeControls
import calvavo.localization.I18n
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.style.Typography
import calvavo.ui.style.UiPalette

internal class TargetTestReportRenderer(
    private val draft: TargetTestComparison,
    private val result: TargetTestComparisonResult?,
    private val reportPage: TargetTestRefitDialog.ReportCommand,
    private val reportGeometry: MutableList<Map<String, Any?>>,
) {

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

}
