/*
 * Renders a hull detail snapshot into a game tooltip as an identity block, one comparison table
 * per stat section, and an optional ship system block. render first converts every section row
 * into a ComparisonRow, then measures column widths once over all of those rows plus the system
 * rows. That shared width list is passed to every table, so columns line up across groups. Each
 * block sits in a detailGroup with its own string key, and table and systemRows serve both render
 * and renderSystem.
 */
package calvavo.features.details

import com.fs.starfarer.api.ui.TooltipMakerAPI
import calvavo.game.ui.NativeControls
import calvavo.localization.I18n
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.style.DetailChangeStyle
import calvavo.ui.style.UiPalette

/**
 * 飞船详情的原生 UI 渲染器，将飞船数据快照转换为游戏控件。
 */
internal object HullDetailView {
    /**
     * 在目标 Tooltip 中渲染飞船标识、属性表和舰载系统。
     */
    fun render(
        tip: TooltipMakerAPI,
        snapshot: HullDetailSnapshot,
        width: Float,
    ) {
        NativeControls.detailGroup(tip, "hull.identity") {
            NativeControls.detailTitle(tip, snapshot.title)
            if (snapshot.metadata.isNotEmpty()) {
                // Metadata entries become one paragraph, so ["A", "B"] becomes "A · B". An empty
                // list adds no paragraph.
                NativeControls.paragraph(tip, snapshot.metadata.joinToString(" · "), padding = 2f)
            }
        }
        // Rows are converted before anything is drawn because the widths must be measured from all
        // of them first. Each section is kept paired with its rows for the headings rendered
        // later.
        val groups =
            snapshot.sections.map { section ->
                section to
                    section.rows.map { row ->
                        NativeControls.ComparisonRow(
                            I18n.text(row.labelKey),
                            row.current,
                            row.base,
                            DetailValueFormat.change(row.display, row.changeRatio, row.changeValue),
                            DetailChangeStyle.color(
                                row.display,
                                row.changeRatio,
                                row.changeValue,
                                row.benefit,
                            ),
                        )
                    }
            }
        // System rows are measured here even though they are drawn after the sections, so the
        // system values table gets the same widths. With no system, orEmpty adds nothing.
        val allRows = groups.flatMap { (_, rows) -> rows } + snapshot.system?.let(::systemRows).orEmpty()
        // 所有分组共用同一套列宽，保证各表格列对齐
        val shared =
            NativeControls.tableColumns(
                tip,
                width,
                headers(),
                allRows.map { listOf(it.label, it.current, it.base, it.change) },
                listOf(0.4f, 0.2f, 0.2f, 0.2f),
            )
        // Group keys follow section order ("hull.section.0", "hull.section.1"), so reordering
        // sections changes which key each section gets.
        groups.forEachIndexed { index, (section, rows) ->
            NativeControls.detailGroup(tip, "hull.section.$index") {
                NativeControls.detailHeading(tip, I18n.text(section.titleKey), LayoutDefinitions.contentGap)
                table(tip, rows, width, shared)
            }
        }
        snapshot.system?.let { renderSystem(tip, it, width, shared) }
    }

    /**
     * 构造飞船属性表的固定列头文本。
     */
    private fun headers() = listOf("details.column.attribute", "details.column.current", "details.column.base", "details.column.change").map(I18n::text)

    /**
     * 渲染单个飞船属性比较表，复用调用方传入的列宽。
     */
    private fun table(
        tip: TooltipMakerAPI,
        rows: List<NativeControls.ComparisonRow>,
        width: Float,
        columns: List<Float>?,
    ) {
        // The last flag is true only when no width list is given. render always passes what
        // tableColumns returned.
        NativeControls.comparisons(tip, rows, width, headers(), columns, columns == null)
    }

    /**
     * 在详情中渲染舰载主动系统的标题、数值和说明。
     */
    private fun renderSystem(
        tip: TooltipMakerAPI,
        system: ShipSystemDetailSnapshot,
        width: Float,
        columns: List<Float>?,
    ) {
        NativeControls.detailGroup(tip, "hull.system.identity") {
            NativeControls.detailHeading(tip, I18n.text("hull.system.title"), LayoutDefinitions.contentGap)
            if (system.title.isNotBlank()) {
                NativeControls.tooltipTitle(tip, system.title, LayoutDefinitions.contentGap)
            }
            // toggle is nullable, and null is treated the same as false.
            if (system.toggle == true) {
                NativeControls.paragraph(tip, I18n.text("hull.system.toggle"), padding = LayoutDefinitions.contentGap)
            }
            system.description?.let {
                NativeControls.tooltipDescription(tip, it, system.descriptionHighlights, LayoutDefinitions.contentGap)
            }
        }
        NativeControls.detailGroup(tip, "hull.system.values") {
            // systemRows is computed again here, giving the same rows that were measured in
            // render.
            table(tip, systemRows(system), width, columns)
        }
        // Entries that are null or positive are kept, and zero or negative ones are dropped. For
        // example, {a: 0, b: 5, c: null} keeps b and c. A kept null is still formatted by
        // DetailValueFormat.number.
        val components = system.fluxComponents.filterValues { it == null || it > 0f }
        if (components.isNotEmpty()) {
            NativeControls.detailGroup(tip, "hull.system.components") {
                NativeControls.subheading(tip, I18n.text("hull.system.components"), LayoutDefinitions.contentGap)
                NativeControls.properties(
                    tip,
                    components.map { (key, value) ->
                        NativeControls.PropertyRow(I18n.text(key), DetailValueFormat.number(value), UiPalette.tooltipHighlight())
                    },
                    width,
                )
            }
        }
        // The scope note is always rendered last, even when the system has no values or
        // components.
        NativeControls.detailGroup(tip, "hull.system.scope") {
            NativeControls.paragraph(tip, I18n.text("hull.system.scope"), padding = LayoutDefinitions.contentGap)
        }
    }

    /**
     * 将系统属性转换为包含当前值、基础值和差值的比较行。
     */
    private fun systemRows(system: ShipSystemDetailSnapshot) =
        system.values.map { row ->
            val change =
                row.current?.let { current ->
                    row.base?.let { base -> current - base }?.takeIf { it.isFinite() }
                }
            // The change is current minus base only when both exist and the result is finite. For
            // example, 12 and 10 give 2, while a missing base gives null. Display is always
            // ABSOLUTE with no ratio.
            NativeControls.ComparisonRow(
                I18n.text(row.labelKey),
                DetailValueFormat.number(row.current),
                DetailValueFormat.number(row.base),
                DetailValueFormat.change(ChangeDisplay.ABSOLUTE, null, change),
                DetailChangeStyle.color(ChangeDisplay.ABSOLUTE, null, change, row.benefit),
            )
        }
}
