/*
 * Builds the detail panel for one weapon inside a tooltip. It starts with an identity block, then
 * information sections, then one of three attribute layouts: per-group tables against the current
 * ship, a candidate-versus-installed comparison, or plain base-value tables. It ends with
 * mechanisms, annotations and legend notes. Column widths are measured once over all rows of a
 * layout and passed to every group's table, so the separate tables line up.
 */
package calvavo.features.details

import com.fs.starfarer.api.ui.TooltipMakerAPI
import java.awt.Color
import calvavo.game.ui.NativeControls
import calvavo.localization.I18n
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.style.DetailChangeStyle
import calvavo.ui.style.UiPalette

object WeaponDetailView {
    /**
     * Labels whose values form the one-line identity summary; rows with these labels are kept out
     * of the base tables.
     */
    private val metadataKeys = WeaponDetailComparison.metadataKeys

    fun render(
        tip: TooltipMakerAPI,
        snapshot: WeaponDetailSnapshot,
        tableWidth: Float,
        information: WeaponInformationSnapshot? = null,
        comparison: WeaponDetailComparison.Table? = null,
        includeTitle: Boolean = true
    ) {
        // Joins the localized metadata values with " · ". Values equal to the dash placeholder are
        // skipped, so a weapon with no metadata adds no paragraph.
        NativeControls.detailGroup(tip, "weapon.identity") {
            if (includeTitle) NativeControls.detailTitle(tip, snapshot.title)
            val metadata = snapshot.sections.asSequence()
                .flatMap { it.rows.asSequence() }
                .filter { metadataKeys.contains(it.labelKey) }
                .map { displayValue(it) }
                .filter { it != "\u2014" }
                .toList()
            if (metadata.isNotEmpty()) tip.addPara(metadata.joinToString(" · "), 2f)
        }
        val sections = WeaponInformationContent.detailSections(snapshot, information)
        // Renders only the prepared sections whose kind is listed, keeping their order in
        // `sections`. This lets the information blocks be split around the attribute tables.
        fun addKinds(vararg kinds: WeaponInformationContent.Kind) {
            val selected = sections.filter { it.kind in kinds.toSet() }
            WeaponInformationRenderer.add(tip, selected, width = tableWidth)
        }
        addKinds(
            WeaponInformationContent.Kind.SUMMARY,
            WeaponInformationContent.Kind.ADVANTAGES,
            WeaponInformationContent.Kind.COSTS,
            WeaponInformationContent.Kind.TRADEOFFS
        )
        // Flattens every installed group so the widths computed below fit the widest cell of any
        // group.
        val installedRows = WeaponDetailComparison.installedGroups(snapshot)
            .flatMap { it.second }
        val installedHeadersSet = listOf(
            "details.column.attribute",
            "details.column.current",
            "details.column.base",
            "details.column.change"
        )
        val installedColumnsSet = comparisonColumns(tip, installedRows, tableWidth, installedHeadersSet)

        // The current-ship layout is used only when the snapshot has a "details.currentShip"
        // section. Each installed group gets its own subheading and table, all sharing
        // installedColumnsSet.
        snapshot.sections.firstOrNull { it.titleKey == "details.currentShip" }?.let {
            NativeControls.detailGroup(tip, "weapon.installed.title") {
                NativeControls.detailHeading(tip, I18n.text("details.currentShip"), LayoutDefinitions.contentGap)
            }
            WeaponDetailComparison.installedGroups(snapshot).forEachIndexed { index, (titleKey, rows) ->
                NativeControls.detailGroup(tip, "weapon.installed.$index.$titleKey") {
                    NativeControls.subheading(tip, I18n.text(titleKey), LayoutDefinitions.contentGap)
                    addComparisonTable(tip, rows, tableWidth, columnWidths = installedColumnsSet)
                }
            }
        }

        // When true, both the comparison layout and the base layout below are skipped.
        val currentRows = snapshot.sections.any { it.titleKey == "details.currentShip" }
        val baseRows = snapshot.sections.asSequence()
            .filter { it.titleKey != "details.currentShip" }
            .flatMap { it.rows.asSequence() }
            .filterNot { metadataKeys.contains(it.labelKey) }
            .toList()
        // The comparison is used only if its candidate is this weapon and its reference is a
        // different weapon. This way a weapon is never compared against itself.
        val weaponComparison = comparison?.takeIf {
            it.candidate.weaponId == snapshot.weaponId && it.reference.weaponId != snapshot.weaponId
        }
        val baseHeadersList = listOf("details.column.attribute", "details.column.base")
        // Widths for the two-column base table, split 0.65/0.35, computed over all base rows. They
        // are built only when the base layout can appear.
        val baseColumns = if (!currentRows && weaponComparison == null) {
            val headerTexts = baseHeadersList.map { I18n.text(it) }
            val tableRows = baseRows.map { row -> listOf(markedLabel(row), displayValue(row)) }
            val baseColumns = NativeControls.tableColumns(tip, tableWidth, headerTexts, tableRows, listOf(0.65f, 0.35f))
            baseColumns
        } else {
            null
        }
        if (!currentRows && weaponComparison != null) {
            addWeaponComparisonTable(tip, weaponComparison, tableWidth)
        } else if (!currentRows && baseRows.isNotEmpty()) {
            // One table per non-current section, holding that section's rows that are in baseRows,
            // which drops the metadata rows. The index in the group key counts only non-current
            // sections, and sections left empty are skipped.
            snapshot.sections.filter { it.titleKey != "details.currentShip" }.forEachIndexed { sectionIndex, section ->
                val sectionRows = section.rows.filter { baseRows.contains(it) }
                if (sectionRows.isNotEmpty()) {
                    NativeControls.detailGroup(tip, "weapon.base.$sectionIndex.${section.titleKey}") {
                        NativeControls.subheading(tip, I18n.text(section.titleKey), LayoutDefinitions.contentGap)
                        addBaseTable(tip, sectionRows, tableWidth, baseColumns)
                    }
                }
            }
        }

        addKinds(WeaponInformationContent.Kind.MECHANISMS)
        DetailAnnotationRenderer.add(tip, snapshot.annotations, tableWidth)
        // Notes are added in a fixed order: data legend, derived legend, custom-behavior legend,
        // comparison scope, script warning. Qualities are gathered from this weapon's rows and
        // from the reference weapon's rows, so a marker seen only in the reference column still
        // gets its legend.
        val baseNotes = buildList {
            if (weaponComparison != null) add("details.weaponComparison.dataLegend")
            val referenceRows = weaponComparison?.reference?.sections?.flatMap { it.rows }.orEmpty()
            val qualities = (snapshot.sections.flatMap { it.rows } + referenceRows).map { it.quality }.toSet()
            if (qualities.contains(DetailQuality.DERIVED)) add("details.derivedLegend")
            if (qualities.contains(DetailQuality.CUSTOM_BEHAVIOR)) add("details.customBehaviorLegend")
            if (weaponComparison != null) add("details.weaponComparison.scope")
            val customBehavior = snapshot.customBehavior || weaponComparison?.reference?.customBehavior == true
            // The script warning appears only for custom behavior when no MECHANISMS section
            // already covers it.
            if (customBehavior && sections.none { it.kind == WeaponInformationContent.Kind.MECHANISMS }) add("details.scriptWarning")
        }
        // The notes are merged into the sections, but only LIMITS sections are rendered here.
        // Earlier kinds were already drawn above.
        WeaponInformationRenderer.add(
            tip,
            WeaponInformationContent.withNotes(sections, baseNotes)
                .filter { it.kind == WeaponInformationContent.Kind.LIMITS },
            width = tableWidth
        )
    }

    /**
     * Draws a heading naming candidate and reference, then one table per owning section. Every
     * table uses widths measured over all converted comparison rows.
     */
    private fun addWeaponComparisonTable(
        tip: TooltipMakerAPI,
        comparison: WeaponDetailComparison.Table,
        width: Float
    ) {
        NativeControls.detailGroup(tip, "weapon.comparison.identity") {
            NativeControls.detailHeading(tip, I18n.text("details.weaponComparison"), LayoutDefinitions.contentGap)
            NativeControls.paragraph(
                tip,
                I18n.text(
                    "details.weaponComparison.reference",
                    "candidate" to comparison.candidate.title,
                    "reference" to comparison.reference.title
                ),
                padding = LayoutDefinitions.contentGap
            )
        }
        val headers = listOf(
            "details.column.attribute",
            "details.column.candidate",
            "details.column.installed",
            "details.column.change"
        )
        val columns = comparisonColumns(tip, comparison.rows.map { it.convertedRow() }, width, headers)
        comparisonGroups(comparison).forEachIndexed { index, (titleKey, rows) ->
            NativeControls.detailGroup(tip, "weapon.comparison.$index.$titleKey") {
                NativeControls.subheading(tip, I18n.text(titleKey), LayoutDefinitions.contentGap)
                addComparisonTable(tip, rows.map { it.convertedRow() }, width, headers, columns)
            }
        }
    }

    /**
     * Rows keep the order of table.rows inside each group. Groups appear in the order their first
     * row occurs. For example, if the candidate's first section lists label X and a later
     * reference section also lists X, X is grouped under the candidate's section. Labels that no
     * section lists fall under "details.basic".
     */
    fun comparisonGroups(
        table: WeaponDetailComparison.Table
    ): List<Pair<String, List<WeaponDetailComparison.Row>>> {
        // The first section (candidate before reference) that lists a label owns its rows.
        val owner = buildMap<String, String> {
            (table.candidate.sections + table.reference.sections)
                .filter { it.titleKey != "details.currentShip" }
                .forEach { section ->
                    section.rows.forEach { row -> putIfAbsent(row.labelKey, section.titleKey) }
                }
        }
        return table.rows
            .groupBy { owner[it.detail.labelKey] ?: "details.basic" }
            .map { it.key to it.value }
    }

    /**
     * Each row becomes label, value, base value (a dash when absent), change text, and a color
     * derived from the change and its benefit.
     */
    private fun addComparisonTable(
        tip: TooltipMakerAPI,
        rows: List<WeaponDetailRow>,
        width: Float,
        headerKeys: List<String> = listOf(
            "details.column.attribute",
            "details.column.current",
            "details.column.base",
            "details.column.change"
        ),
        columnWidths: List<Float>? = null
    ) {
        val comparisonRows = rows.map {
            NativeControls.ComparisonRow(
                markedLabel(it),
                displayValue(it),
                it.baseValue ?: "\u2014",
                displayChange(it),
                comparisonColor(it)
            )
        }
        NativeControls.comparisons(
            tip,
            comparisonRows,
            width,
            headerKeys.map { I18n.text(it) },
            columnWidths
        )
    }

    /**
     * Measures the four columns from the header texts and the same cell strings addComparisonTable
     * shows, starting from the 0.40/0.20/0.20/0.20 split.
     */
    private fun comparisonColumns(
        tip: TooltipMakerAPI,
        rows: List<WeaponDetailRow>,
        width: Float,
        headers: List<String>
    ): List<Float>? {
        val headerTexts = headers.map { I18n.text(it) }
        val tableRows = rows.map { listOf(markedLabel(it), displayValue(it), it.baseValue ?: "\u2014", displayChange(it)) }
        return NativeControls.tableColumns(tip, width, headerTexts, tableRows, listOf(0.40f, 0.20f, 0.20f, 0.20f))
    }

    /**
     * Two-column table with every value in the detail-value color. Passing null columns leaves the
     * widths to NativeControls.propertyTable.
     */
    private fun addBaseTable(
        tip: TooltipMakerAPI,
        rows: List<WeaponDetailRow>,
        width: Float,
        columns: List<Float>?
    ) {
        val propertyRows = rows.map {
            NativeControls.PropertyRow(markedLabel(it), displayValue(it), UiPalette.detailValue())
        }
        NativeControls.propertyTable(
            tip,
            propertyRows,
            width,
            listOf("details.column.attribute", "details.column.base").map { I18n.text(it) },
            columns
        )
    }

    /**
     * A localized valueKey takes precedence over the raw value text.
     */
    private fun displayValue(row: WeaponDetailRow): String =
        row.valueKey?.let(I18n::text) ?: row.value

    /**
     * Appends the quality marker, so a DERIVED row labelled "Range" shows as "Range *". The
     * legends added in render explain these markers.
     */
    private fun markedLabel(row: WeaponDetailRow): String = I18n.text(row.labelKey) + qualityMark(row)

    private fun qualityMark(row: WeaponDetailRow): String = when (row.quality) {
        DetailQuality.DERIVED -> " *"
        DetailQuality.CUSTOM_BEHAVIOR -> " ~"
        else -> ""
    }

    /**
     * Formatting and color both use changeDisplay, changeRatio and changeValue, so the change text
     * and its color stay consistent.
     */
    private fun displayChange(row: WeaponDetailRow): String =
        DetailValueFormat.change(row.changeDisplay, row.changeRatio, row.changeValue)

    private fun comparisonColor(row: WeaponDetailRow): Color =
        DetailChangeStyle.color(row.changeDisplay, row.changeRatio, row.changeValue, row.benefit)

    // Shows the candidate's value as current and the installed weapon's value as base.
    private fun WeaponDetailComparison.Row.convertedRow(): WeaponDetailRow {
        // With no reference row, the installed column shows a dash. Otherwise it shows the
        // reference value with its quality marker, since that column has no label of its own to
        // carry the marker.
        val baseDisplay = reference?.let { "${displayValue(it)}${qualityMark(it)}" } ?: "\u2014"
        // valueKey is cleared because value is already the localized display text, so displayValue
        // will not translate it a second time.
        return change.copy(value = displayValue(detail), valueKey = null, baseValue = baseDisplay)
    }

}
