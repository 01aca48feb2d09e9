/*
 * Renders weapon information sections into a tooltip. `add` first builds one set of table columns
 * from every change row in every section, so all change tables line up. It then draws each section
 * in its own detail group: an optional heading, then its paragraphs. Runs of consecutive change
 * rows go to `addChanges`, runs of label/value rows become property lists, warnings use the
 * warning control, and any other row is a paragraph coloured by its tone. `toneColor` supplies the
 * tone-to-colour mapping that every path shares.
 */
package calvavo.features.details

import com.fs.starfarer.api.ui.Alignment
import com.fs.starfarer.api.ui.TooltipMakerAPI
import java.awt.Color
import java.util.Locale
import calvavo.game.ui.NativeControls
import calvavo.localization.I18n
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.style.DetailChangeStyle
import calvavo.ui.style.UiPalette

object WeaponInformationRenderer {

    fun add(
        tip: TooltipMakerAPI,
        sections: List<WeaponInformationContent.Section>,
        role: String = "body",
        width: Float = tip.widthSoFar
    ) {
        val headers = listOf(
            "details.column.attribute",
            "details.column.candidate",
            "details.column.installed",
            "upgrade.column.change"
        ).map { I18n.text(it) }
        // Columns are measured over all sections at once. They are null only when no change row
        // exists anywhere, so `add` never reaches the fallback in `addChanges`.
        val changeCells = sections.flatMap(WeaponInformationContent.Section::paragraphs)
            .filter { it.change != null }
            .map(::changeCells)
        val columns = if (changeCells.isEmpty()) null
        else NativeControls.tableColumns(tip, width, headers, changeCells, listOf(0.4f, 0.2f, 0.2f, 0.2f))
        for ((sectionIndex, section) in sections.withIndex()) {
            // The group id joins kind and index, so two sections of the same kind still get
            // distinct ids.
            NativeControls.detailGroup(tip, "weapon-information.${section.kind}.$sectionIndex") {
                if (section.headingBar) {
                    val heading = NativeControls.detailHeading(tip, section.title, LayoutDefinitions.contentGap)
                    if (section.kind == WeaponInformationContent.Kind.COSTS) {
                        heading.setColor(toneColor(WeaponInformationContent.Tone.COST))
                    }
                } else if (section.kind == WeaponInformationContent.Kind.LIMITS) {
                    NativeControls.paragraph(
                        tip,
                        section.title,
                        role,
                        UiPalette.detailMuted(),
                        LayoutDefinitions.contentGap
                    )
                }
                // An index loop is used because a branch can consume a whole block of rows. Every
                // branch advances the index by at least one, so the loop always ends.
                var paragraphIndex = 0
                while (paragraphIndex < section.paragraphs.size) {
                    val row = section.paragraphs[paragraphIndex]
                    if (row.warning) {
                        NativeControls.warning(tip, row.text, width, role)
                        paragraphIndex++
                        continue
                    }
                    if (row.change != null) {
                        // Example: rows [change, change, plain] at index 0 give a block of 2, and
                        // the index jumps to 2.
                        val block = section.paragraphs.drop(paragraphIndex).takeWhile { it.change != null }
                        addChanges(tip, block, width, role, headers, columns)
                        paragraphIndex += block.size
                        continue
                    }
                    // The run continues while both label and value are present.
                    if (row.label != null && row.value != null) {
                        val block = section.paragraphs.drop(paragraphIndex)
                            .takeWhile { it.label != null && it.value != null }
                        NativeControls.properties(
                            tip,
                            block.map { NativeControls.PropertyRow(it.label!!, it.value!!, toneColor(it.tone)) },
                            width,
                            role
                        )
                        paragraphIndex += block.size
                        continue
                    }
                    paragraphIndex++
                    val color = when (row.tone) {
                        WeaponInformationContent.Tone.COST,
                        WeaponInformationContent.Tone.BENEFIT -> toneColor(row.tone)
                        else -> if (row.heading) UiPalette.detailTable().base
                            else if (row.tone != WeaponInformationContent.Tone.NORMAL) toneColor(row.tone) else null
                    }
                    val label = NativeControls.paragraph(
                        tip,
                        row.text,
                        if (row.heading) "heading" else role,
                        color,
                        if (row.heading) LayoutDefinitions.contentGap else 0f
                    )
                    // A heading highlights its own full text, which paints the whole line in the
                    // highlight colour.
                    val highlights = if (row.heading) listOf(row.text) else row.highlights
                    if (highlights.isNotEmpty()) {
                        label.setHighlight(*highlights.toTypedArray())
                        val highlightColor = if (row.heading && row.tone == WeaponInformationContent.Tone.NORMAL)
                            UiPalette.detailTable().base
                        else toneColor(row.tone)
                        label.setHighlightColors(*Array(highlights.size) { highlightColor })
                    }
                }
            }
        }
    }

    /**
     * Requires non-null `change` and `label`. Example: candidate 12.5 against reference 10 gives
     * "12.5", "10", "+2.5". Candidate 8 gives "-2", because the formatted negative number carries
     * its own sign. A zero delta shows "+0".
     */
    private fun changeCells(row: WeaponInformationContent.Paragraph): List<String> {
        val change = row.change!!
        val delta = change.candidate - change.reference
        return listOf(
            row.label!!,
            formatNumber(change.candidate),
            formatNumber(change.reference),
            (if (delta >= 0.0) "+" else "") + formatNumber(delta)
        )
    }

    internal fun addChanges(
        tip: TooltipMakerAPI,
        rows: List<WeaponInformationContent.Paragraph>,
        width: Float,
        role: String,
        headers: List<String>,
        columns: List<Float>?
    ) {
        // Without columns, falls back to a property list, which needs `value` on every row.
        if (columns == null) {
            NativeControls.properties(
                tip,
                rows.map { NativeControls.PropertyRow(it.label!!, it.value!!, toneColor(it.tone)) },
                width,
                role
            )
            return
        }
        UiPalette.detailTable()
        val table = NativeControls.beginDetailTable(tip, headers, columns)
        for (row in rows) {
            val cells = changeCells(row)
            // The attribute is left-aligned and the numbers are right-aligned. The installed value
            // is muted, and the change cell takes the row's tone colour.
            tip.addRow(
                Alignment.LMID, UiPalette.detailValue(), cells[0],
                Alignment.RMID, UiPalette.detailValue(), cells[1],
                Alignment.RMID, UiPalette.detailMuted(), cells[2],
                Alignment.RMID, toneColor(row.tone), cells[3]
            )
        }
        table.finish(LayoutDefinitions.contentGap)
    }

    internal fun toneColor(tone: WeaponInformationContent.Tone): Color = when (tone) {
        // Benefit treats higher as better and cost treats lower as better, both in absolute
        // display with factor 1.0. Normal and other tones fall to the value colour.
        WeaponInformationContent.Tone.BENEFIT -> DetailChangeStyle.color(ChangeDisplay.ABSOLUTE, null, 1.0f, BenefitDirection.HIGHER)
        WeaponInformationContent.Tone.COST -> DetailChangeStyle.color(ChangeDisplay.ABSOLUTE, null, 1.0f, BenefitDirection.LOWER)
        WeaponInformationContent.Tone.MUTED -> UiPalette.detailMuted()
        else -> UiPalette.detailValue()
    }

    /**
     * `Locale.ROOT` keeps the decimal point as '.'. Trailing zeros are trimmed, then a bare point:
     * 3.50 becomes "3.5", and 10.00 becomes "10." and then "10".
     */
    private fun formatNumber(value: Double): String =
        String.format(Locale.ROOT, "%.2f", value).trimEnd('0').trimEnd('.')

}
