/*
 * Renders a wing's detail snapshot into a tooltip as stacked groups, in order: the title with a
 * metadata line, an optional carrier comparison table, a base attribute table, one table per
 * section, then annotations. Because the tooltip appends content top to bottom, this call order is
 * the on-screen order. The base table drops rows whose label keys appear in the metadata set or
 * among the comparisons.
 */
package calvavo.features.details

import com.fs.starfarer.api.ui.Alignment
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.util.Misc
import java.awt.Color
import calvavo.game.ui.NativeControls
import calvavo.localization.I18n
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.TableLayout
import calvavo.ui.style.DetailChangeStyle
import calvavo.ui.style.UiPalette

object WingDetailView {
    /**
     * These are matched against the raw labelKey of each row, not its translated text.
     */
    private val metadataKeys = setOf(
        "wing.details.role",
        "wing.details.formation",
        "wing.details.hullSize",
    )

    fun render(tip: TooltipMakerAPI, snapshot: WingDetailSnapshot, width: Float) {
        NativeControls.detailGroup(tip, "wing.identity") {
            NativeControls.detailTitle(tip, snapshot.title)
            if (snapshot.metadata.isNotEmpty()) {
                // Metadata entries are joined with a middle dot, so two entries render as "a · b"
                // on one line.
                tip.addPara(snapshot.metadata.joinToString(" · "), 2f)
            }
        }

        // The carrier group is skipped entirely when there are no comparisons, rather than drawing
        // an empty table.
        if (snapshot.comparisons.isNotEmpty()) {
            NativeControls.detailGroup(tip, "wing.carrier") {
                comparisonTable(tip, snapshot.comparisons, width)
            }
        }

        // Rows already shown as metadata or in the comparison table are left out of the base table.
        val comparisonKeys = snapshot.comparisons.map { it.labelKey }.toSet()
        val baseRows = snapshot.rows.filterNot {
            it.labelKey in metadataKeys || it.labelKey in comparisonKeys
        }
        // This group is added even when every row was filtered out, leaving a table with only its
        // header row.
        NativeControls.detailGroup(tip, "wing.base") {
            rowTable(tip, baseRows, width)
        }

        snapshot.sections.forEachIndexed { index, section ->
            NativeControls.detailGroup(tip, "wing.section.$index") {
                NativeControls.detailHeading(tip, section.title, LayoutDefinitions.contentGap)
                rowTable(tip, section.rows, width)
            }
        }
        DetailAnnotationRenderer.add(tip, snapshot.annotations, width)
    }

    private fun rowTable(tip: TooltipMakerAPI, rows: List<WingDetailRow>, width: Float) {
        val headers = listOf("details.column.attribute", "details.column.base").map(I18n::text)
        NativeControls.beginDetailTable(
            tip,
            headers,
            TableLayout.columns(width, listOf(0.56f, 0.44f)),
        ).apply {
            rows.forEach {
                // Rows must be added between beginning the table and finish; labels are
                // translated, values are shown as given.
                tip.addRow(
                    Alignment.LMID,
                    Misc.getTextColor(),
                    I18n.text(it.labelKey),
                    Alignment.RMID,
                    UiPalette.detailValue(),
                    it.value,
                )
            }
            finish(LayoutDefinitions.contentGap)
        }
    }

    private fun comparisonTable(
        tip: TooltipMakerAPI,
        rows: List<WingDetailComparison>,
        width: Float,
    ) {
        NativeControls.comparisons(
            tip,
            rows.map {
                NativeControls.ComparisonRow(
                    I18n.text(it.labelKey),
                    it.current,
                    it.base,
                    it.change,
                    it.color,
                )
            },
            width,
            listOf(
                "details.column.attribute",
                "details.column.current",
                "details.column.base",
                "details.column.change",
            ).map(I18n::text),
        )
    }

    /**
     * Change text comes from the same three fields that, with benefit, also pick its colour below.
     */
    private val WingDetailComparison.change: String
        get() = DetailValueFormat.change(changeDisplay, changeRatio, changeValue)

    private val WingDetailComparison.color: Color
        get() = DetailChangeStyle.color(changeDisplay, changeRatio, changeValue, benefit)
}
