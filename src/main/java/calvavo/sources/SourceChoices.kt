/*
 * Drives a source picker by filtering mods and design groups against the browse query, counting
 * the rows it shows and updating the selections in PickerState. Every function reads or writes
 * that shared state. beginDialog resets the view to mods and clears the scroll before browsing.
 * visibleRows reuses the same filters as the lists it counts, so counts and lists agree. choose
 * hands the set logic to SourceSelection and, in exclusive mode, empties the other selection set.
 */
package calvavo.sources

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.features.picker.PickerIntegration
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.search.PickerState
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.ModSourceTree
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.ResponsiveMetrics

object SourceChoices {
    data class DesignGroup(val id: String, val label: String, val designs: List<String>)

    val browseViews: List<HullModSourceView> = listOf(HullModSourceView.MOD, HullModSourceView.DESIGN)

    fun beginDialog(state: PickerState) {
        state.sourceBrowse.view = HullModSourceView.MOD
        state.sourceBrowse.scroll.clear()
    }

    fun visibleMods(state: PickerState, sources: List<ModSource>): List<ModSource> {
        val query = SourceTreeBrowse.Query(state.sourceBrowse.query)
        // A source is kept when SourceTreeBrowse.children returns non-null for the text "name id"
        // with its own id as the only child, using an identity mapping.
        return sources.filter { source -> SourceTreeBrowse.children(query, "${source.name} ${source.id}", listOf(source.id)) { it } != null }
    }

    fun visibleDesignGroups(state: PickerState): List<DesignGroup> {
        val query = SourceTreeBrowse.Query(state.sourceBrowse.query)
        return state.knownDesignGroups.mapNotNull { (id, designs) ->
            val label = state.knownDesignGroupNames[id] ?: id
            SourceTreeBrowse.children(query, "$label $id", designs) {
                // An empty design name is shown with the localized "other" label, and mapNotNull
                // drops groups whose children come back null.
                it.ifEmpty { I18n.text("source.other") }
            }?.let { DesignGroup(id, label, it) }
        }
    }

    fun highlighted(selected: Set<String>, id: String): Boolean = calvavo.internal.cataloglib.core.SourceSelection.highlighted(selected, id)

    fun visibleRows(state: PickerState, sources: List<ModSource>, nodeId: String, open: (String) -> Boolean): Int {
        val queried = SourceTreeBrowse.forcesExpansion(state.sourceBrowse.query)
        // In design view each group counts its header row, plus its designs when a query forces
        // expansion or its node is open. For example, two open groups with 3 and 0 designs give
        // 1+3+1+0 = 5 rows.
        val rows = if (state.sourceBrowse.view == HullModSourceView.MOD) visibleMods(state, sources).size else visibleDesignGroups(state).sumOf { group -> 1 + if (queried || open("$nodeId:design:${group.id}")) group.designs.size else 0 }
        // One header row, plus a placeholder row when a query matches nothing
        return 1 + rows + if (queried && rows == 0) 1 else 0
    }

    /**
     * Builds a picker's mod source tree on the filter row at the given bounds. Tree changes that
     * alter the layout refresh the picker's presentation, and selection changes call onChange; the
     * tree takes input while the row does, and uses the session's panel reset when there is one.
     */
    internal fun mount(
        row: FilterRow,
        picker: UIPanelAPI,
        bounds: LayoutRect,
        state: PickerState,
        sources: List<ModSource>,
        rows: Int,
        metrics: ResponsiveMetrics,
        gap: Float,
        onChange: () -> Unit,
    ): ModSourceTree = ModSourceTree(
        row.panel, bounds.width, bounds.height, LayoutDefinitions.sourceTreeRowHeight, gap, picker, state,
        sources, rows, if (state.weapons) "weapons:modSources" else "wings:modSources", metrics,
        { PickerIntegration.requestPresentationRefresh(picker) }, onChange,
        canInteract = row::treeQualified,
        contentActive = row::treeContentActive,
    ).also { tree ->
        tree.panel.position.inTL(bounds.x, bounds.y)
        PickerIntegration.sessions[picker]?.panelReset?.let(tree::usePanelReset)
    }

    fun choose(state: PickerState, id: String, design: Boolean, multi: Boolean, normalizeAll: Boolean = false) {
        val current = if (design) state.selectedDesignTypes else state.selectedSourceModIds
        // allIds is filled only when normalizeAll is true, taking every known design or every
        // known mod id.
        val allIds = if (!normalizeAll) emptySet() else if (design) state.knownDesignGroups.values.flatten().toSet() else state.input.knownModSources.keys.toSet()
        val next = SourceSelection.choose(current, setOf(id), multi, state.sourceSelectionMode, allIds)
        if (design) {
            state.selectedDesignTypes = next
            if (state.sourceSelectionMode == HullModSourceSelectionMode.EXCLUSIVE) state.selectedSourceModIds = emptySet()
        } else {
            state.selectedSourceModIds = next
            if (state.sourceSelectionMode == HullModSourceSelectionMode.EXCLUSIVE) state.selectedDesignTypes = emptySet()
        }
    }

    fun clear(state: PickerState) {
        state.selectedSourceModIds = emptySet()
        state.selectedDesignTypes = emptySet()
    }

    /**
     * Mod labels come before design labels, each sorted by id, and an unknown mod id is shown as
     * the raw id.
     */
    fun activeLabels(state: PickerState): List<String> = state.selectedSourceModIds.sorted().map { state.input.knownModSources[it] ?: if (it == "__calvavo_vanilla__") I18n.text("source.vanilla") else it } + state.selectedDesignTypes.sorted().map { if (it.isEmpty()) I18n.text("source.other") else it }
}
