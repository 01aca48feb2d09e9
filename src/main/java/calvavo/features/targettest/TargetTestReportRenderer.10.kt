/*
 * Turns report cards into native panels appended to a tooltip, one panel per row of cards, and
 * appends one geometry record per drawn card to reportGeometry. reportCards first reshapes the
 * cards: it pools statistics for single runs, strips side B when single, and splits defense and
 * DPS cards into per-side copies. It then picks a column count and chunks the visible cards into
 * rows. Each card's text is built and measured before the row height is known, so holders and
 * backgrounds are sized only after every card in the row has been measured. The run is treated as
 * single from the result's plan when present, otherwise from the draft.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.TooltipMakerAPI
import java.util.Locale
import calvavo.game.ui.NativeControls
import calvavo.localization.I18n
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.NativeFlowBoxLayout
import calvavo.ui.style.UiPalette

// Card drawing: splits report cards into single or paired views, lays them out
// in a grid, and fills each card with its headings, values, attainment and
// theory-difference rows.
internal class TargetTestReportRenderer(
    private val draft: TargetTestComparison,
    private val result: TargetTestComparisonResult?,
    private val reportGeometry: MutableList<Map<String, Any?>>
) {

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
                    text, cardTitle, style = "reportHeading",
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
                        style = "heading", color = UiPalette.reportValue(), padAfter = gap).also {
                        // Highlights the corrected DPS and total strings inside the hero sentence;
                        // they must appear verbatim in the localized text to be coloured.
                        it.setHighlight(shown(corrected?.a), totalText)
                        it.setHighlightColors(UiPalette.rangeFill(), UiPalette.detailChange(totalChange))
                    }
                    NativeControls.paragraph(text, I18n.text("targetTest.theory.sharedAxis", "max" to shown(card.scaleMaximum)),
                        color = UiPalette.reportNote(), padAfter = gap)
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
                            padAfter = gap, color = UiPalette.detailChange(comparison.change))
                        NativeControls.paragraph(text, I18n.text("targetTest.report.theoryDifference",
                            "delta" to (comparison.delta?.let { "%+.1f".format(Locale.ROOT, it) } ?: "—")), padAfter = gap / 2f,
                            color = UiPalette.reportNote())
                    }
                    NativeControls.paragraph(text, I18n.text("targetTest.theory.modifierDetails"), padAfter = gap,
                        color = UiPalette.reportNote())
                    // Every metric with textA gets a modifier line, so metrics already drawn above
                    // can appear again here.
                    card.metrics.filter { it.textA != null }.forEach { item ->
                        val effect = item.textA?.removeSuffix("%")?.toDoubleOrNull()
                        val change = effect?.let { if (it > 0.05) 1 else if (it < -0.05) -1 else 0 } ?: 0
                        NativeControls.paragraph(text, I18n.text(item.key) + "  " + item.textA, padAfter = gap / 2f,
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
                                    padAfter = gap / 2f, color = color, style = "heading")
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
                                    , padAfter = gap / 2f, color = UiPalette.detailChange(item.change)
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
                            padAfter = gap, color = UiPalette.reportNote()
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
                            "delta" to delta), padAfter = gap / 2f,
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
                // The status note appears only in comparison mode, for metrics with a preference
                // or for refit DPS. It reports missing data, unranked, or equal, checked in that
                // order; a decided comparison adds nothing.
                if (!single && (metric.preset.preference != 0 || metric.key == "targetTest.refit.dps")) {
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

}
