/*
 * Recomputes which design sources match the current browse query and swaps in a freshly built rows
 * panel. A rebuild saves the old scroll offset and clears the previous selection group and element
 * list. It then turns designsByOwner, in ownerOrder, into labelled and filtered groups, counts the
 * rows they need, and hands everything to a DesignRowsReplacement. The panel that comes back is
 * added to designPanel and stored in rowsPanel, so each rebuild starts from the panel the last one
 * produced.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref
import lunalib.lunaUI.elements.LunaElement
import calvavo.game.ui.NativeControls
import calvavo.localization.I18n
import calvavo.sources.HullModSourceSelectionMode
import calvavo.sources.HullModSources
import calvavo.sources.SourceTreeBrowse
import calvavo.sources.SourceTreeState
import calvavo.ui.controls.NumberedGroupControl
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.style.LunaTreeStyle

internal class DesignSourceRebuild(
    private val designContent: Ref.ObjectRef<NativeControls.ScrollContent?>,
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>,
    private val designElements: MutableList<LunaElement>,
    private val state: HullModState,
    private val ownerOrder: List<String>,
    private val rowContents: HullModSourceContent,
    private val rowsPanel: Ref.ObjectRef<CustomPanelAPI?>,
    private val designPanel: CustomPanelAPI,
    private val designsByOwner: Map<String, List<String>>,
    private val designOwners: HullModSources.DesignOwners,
    private val width: Float,
    private val sidebarBounds: HullModSidebarBounds,
    private val sourceRowHeight: Float,
    private val buttonGap: Float,
    private val edgeToEdge: Boolean,
    private val edgeToEdgeWidth: Float,
    private val designEntries: List<Pair<String, String>>,
    private val exclusiveSources: Boolean,
    private val sourceSelectionMode: HullModSourceSelectionMode,
    private val dialog: UIPanelAPI,
    private val table: UIPanelAPI,
    private val builder: HullModSidebarBuilder,
    private val filter: (Boolean) -> Unit,
    private val rebuildDesignTree: Ref.ObjectRef<() -> Unit>,
    private val sourceContents: HullModSourceContent,
    private val sourceHost: Ref.ObjectRef<CustomPanelAPI?>,
    private val numberedGroups: Ref.ObjectRef<NumberedGroupControl.Handle?>,
    private val tags: UIPanelAPI,
) : () -> Unit {
    private fun rebuild() {
            // Read before anything is replaced, so it reflects the rows being discarded. It falls
            // back to 0 when there is no scroll content or scroller.
            val previousOffset = designContent.element?.scroller?.yOffset ?: 0f
            // Removes the previous build's "design_sources" entry from the shared map so it does
            // not outlive its rows.
            visualGroups.remove("design_sources")
            // The same list object is passed on to the new rows, so it is emptied here rather than
            // replaced.
            designElements.clear()
            val query = SourceTreeBrowse.Query(state.sourceBrowse.query)
            val visibleGroups = ownerOrder.mapNotNull { ownerId ->
                val entries = designsByOwner[ownerId].orEmpty()
                // The two built-in owner ids get fixed labels. Any other owner is named from
                // designOwners.ownerNames, falling back to the raw id when no name is known.
                val label = if (ownerId == "design:vanilla") {
                    I18n.text("hullmods.vanillaDesigns")
                } else if (ownerId == "design:shared") {
                    I18n.text("hullmods.sharedDesigns")
                } else {
                    I18n.text("hullmods.modOwnDesigns", "mod" to (designOwners.ownerNames[ownerId] ?: ownerId))
                }
                // The group's text is the label and owner id joined by a space, and each entry
                // serves as its own text. A null result or an empty list drops the whole group.
                val visibleEntries = SourceTreeBrowse.children(query, label + " " + ownerId, entries) {
                    it
                } ?: return@mapNotNull null
                if (visibleEntries.isEmpty()) null else Triple(ownerId, label, visibleEntries)
            }
            // One header row, one row per group plus its expanded entries, and one row for an empty search result
            val visibleRows = 1 + visibleGroups.sumOf { (ownerId, _, entries) -> 1 + if (state.sourceBrowse.query.isBlank() && SourceTreeState.isCollapsed("hullmods:design:" + ownerId)) 0 else entries.size } + if (visibleGroups.isEmpty() && state.sourceBrowse.query.isNotBlank()) 1 else 0
            val replacementRows = rowContents.replace(rowsPanel.element, DesignRowsReplacement(
                rowContents,
                width,
                sidebarBounds,
                visibleRows,
                sourceRowHeight,
                buttonGap,
                designContent,
                visibleGroups,
                state,
                edgeToEdge,
                edgeToEdgeWidth,
                previousOffset,
                designEntries,
                exclusiveSources,
                sourceSelectionMode,
                dialog,
                table,
                builder,
                filter,
                rebuildDesignTree,
                visualGroups,
                designElements,
                sourceContents,
                designPanel,
                sourceHost,
                numberedGroups,
                tags,
            ))
            // Anchored at the top-left corner of designPanel.
            designPanel.addComponent(replacementRows).inTL(0f, 0f)
            // Stored so that the next rebuild passes this panel to replace.
            rowsPanel.element = replacementRows
    }

    /**
     * The instance keeps no mutable state of its own, so every call is a complete rebuild from the
     * shared references.
     */
    override fun invoke() {
        rebuild()
    }
}
