/*
 * Builds the hull mod design-source tree as a callable that receives a row panel and a deferred
 * action queue. It creates a scrolling tree control and collects a flat list of rows: a header
 * row, an optional no-match row, one row per group with an expand marker and, for expanded groups,
 * indented entry rows. It then mounts these rows with HullModSourceRows.mountLuna. Every row's
 * click handler is built by helper actions that share the same state, filter callback, visual
 * group map and numbered-group reference, so any row click updates the same selection. After a
 * successful mount, the rows are retained, the tree is mounted, its offset is restored and a
 * diagnostic is logged.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.jvm.internal.Ref
import kotlin.math.min
import lunalib.lunaUI.elements.LunaElement
import calvavo.diagnostics.RFDebugLog
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativePanelTree
import calvavo.localization.I18n
import calvavo.sources.HullModSourceSelectionMode
import calvavo.sources.HullModSourceView
import calvavo.sources.SourceTreeState
import calvavo.ui.controls.NumberedGroupControl
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.controls.SourceTreeControl
import calvavo.ui.input.DeferredUiActions
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.SidebarLayout
import calvavo.ui.style.LunaTreeStyle

/**
 * Builds the design source tree inside a row panel: an "all design sources" row, one row per
 * visible design group and, for expanded groups, one row per entry, then mounts the rows.
 */
internal class HullModDesignRowsBuilder(
    private val width: Float,
    private val sidebarBounds: HullModSidebarBounds,
    private val visibleRows: Int,
    private val sourceRowHeight: Float,
    private val buttonGap: Float,
    private val designContent: Ref.ObjectRef<NativeControls.ScrollContent?>,
    private val visibleGroups: List<Triple<String, String, List<String>>>,
    private val state: HullModState,
    private val edgeToEdge: Boolean,
    private val edgeToEdgeWidth: Float,
    private val previousOffset: Float,
    private val designEntries: List<Pair<String, String>>,
    private val exclusiveSources: Boolean,
    private val sourceSelectionMode: HullModSourceSelectionMode,
    private val dialog: UIPanelAPI,
    private val table: UIPanelAPI,
    private val sidebarBuilder: HullModSidebarBuilder,
    private val filter: (Boolean) -> Unit,
    private val rebuildDesignTree: Ref.ObjectRef<() -> Unit>,
    private val rowContents: HullModSourceContent,
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>,
    private val designElements: MutableList<LunaElement>,
    private val sourceContents: HullModSourceContent,
    private val designPanel: CustomPanelAPI,
    private val sourceHost: Ref.ObjectRef<CustomPanelAPI?>,
    private val numberedGroups: Ref.ObjectRef<NumberedGroupControl.Handle?>,
    private val tags: UIPanelAPI,
) : (CustomPanelAPI, DeferredUiActions) -> Unit {

    /**
     * Each call builds a fresh tree into rowPanel; designActions is only used through
     * DeferredSubmit when the rows are mounted.
     */
    override fun invoke(rowPanel: CustomPanelAPI, designActions: DeferredUiActions) {
        // contentHeight comes from visibleRows rather than the number of rows built. The width
        // lambda caps the available width at edgeToEdgeWidth in edge-to-edge mode, so available
        // 300 with edgeToEdgeWidth 280 gives 280; otherwise SidebarLayout constrains it against
        // width.
        val tree = SourceTreeControl(
            host = rowPanel,
            width = width,
            height = sidebarBounds.sourceHeight,
            contentHeight = SidebarLayout.rowsHeight(visibleRows, sourceRowHeight, buttonGap),
            rowHeight = sourceRowHeight,
            gap = buttonGap,
            expectedRows = visibleRows,
        ) { available ->
            if (edgeToEdge) min(available, edgeToEdgeWidth)
            else SidebarLayout.constrainChildWidth(width, available)
        }
        // Publishes the new scroll through the shared reference, so holders of designContent reach
        // this build's tree rather than an earlier one.
        designContent.element = tree.scroll
        // Rows are added in display order: the header, an optional no-match row, then each group
        // followed by its entries.
        val rows = ArrayList<HullModSourceRows.Row>()
        // The clear action is built once and used for both the select and the secondary action of
        // the header row.
        val clear = ApplyAllChoices(
            designEntries,
            state,
            exclusiveSources,
            sourceSelectionMode,
            dialog,
            table,
            sidebarBuilder,
            filter,
            visualGroups,
            numberedGroups,
            tags,
        )
        // The header row has no prefix or tooltip of its own; it is lit while no design is
        // selected.
        rows.add(
            HullModSourceRows.Row(
                text = I18n.text("hullmods.allDesignSources"),
                highlight = DesignReplacementHighlight(state),
                select = clear,
                secondary = clear,
            ),
        )
        // The no-match row appears only when a non-blank query leaves no groups; with a blank
        // query and no groups, only the header remains.
        if (visibleGroups.isEmpty() && state.sourceBrowse.query.isNotBlank()) {
            rows.add(HullModSourceRows.Row(I18n.text("source.noMatches")))
        }
        visibleGroups.forEach { (owner, name, entries) ->
            val nodeId = "hullmods:design:$owner"
            // While a query is active, every group is treated as expanded and the stored collapse
            // state for nodeId is ignored, so matching entries stay visible.
            val collapsed =
                state.sourceBrowse.query.isBlank() &&
                    SourceTreeState.isCollapsed(nodeId)
            // The marker is passed both inside the text and as prefix, with the bare name as
            // tooltip.
            val marker = if (collapsed) "[+] " else "[-] "
            // Maps entry names to their indices in designEntries and drops names with no match.
            // For example, entries [a, c] against designEntries keys [a, b, c] give {0, 2}, and
            // toSet removes repeated indices.
            val choices = entries.mapNotNull { entry ->
                designEntries.indexOfFirst { it.first == entry }.takeIf { it >= 0 }
            }.toSet()
            // Group row: lit by how many of its entries are selected; select adds every index in
            // choices, the secondary action selects only them, and expand toggles the collapse.
            rows.add(
                HullModSourceRows.Row(
                    text = marker + name,
                    tooltip = name,
                    prefix = marker,
                    highlight = SelectedChildCountHighlight(entries, state),
                    select = ApplyChildChoices(
                        choices,
                        designEntries,
                        state,
                        exclusiveSources,
                        sourceSelectionMode,
                        dialog,
                        table,
                        sidebarBuilder,
                        filter,
                        visualGroups,
                        numberedGroups,
                        tags,
                    ),
                    secondary = ApplyChildChoicesOnly(
                        choices,
                        designEntries,
                        state,
                        exclusiveSources,
                        sourceSelectionMode,
                        dialog,
                        table,
                        sidebarBuilder,
                        filter,
                        visualGroups,
                        numberedGroups,
                        tags,
                    ),
                    expand = if (state.sourceBrowse.query.isBlank()) {
                        // Collapse toggling is offered only with a blank query, because collapse
                        // state is ignored while searching. The rebuildDesignTree reference is
                        // passed so the action can rebuild the tree.
                        ToggleSourceNode(nodeId, rebuildDesignTree)
                    } else {
                        // A null handler gives the group row no shift-right action during a
                        // search.
                        null
                    },
                ),
            )
            // Entries of a collapsed group are not added to rows at all, so they are neither
            // mounted nor counted in the diagnostic.
            if (!collapsed) {
                // Each entry's index comes straight from indexOfFirst without filtering, so it is
                // -1 when the entry has no key in designEntries.
                entries.forEach { entry ->
                    val choice = designEntries.indexOfFirst { it.first == entry }
                    // The text is indented by sourceTreeChildIndent spaces, while the tooltip
                    // keeps the bare entry name.
                    rows.add(
                        HullModSourceRows.Row(
                            text = " ".repeat(LayoutDefinitions.sourceTreeChildIndent) + entry,
                            tooltip = entry,
                            highlight = EntryHighlight(state, entry),
                            select = ApplySingleChoice(
                                choice,
                                exclusiveSources,
                                designEntries,
                                state,
                                sourceSelectionMode,
                                dialog,
                                table,
                                sidebarBuilder,
                                filter,
                                visualGroups,
                                numberedGroups,
                                tags,
                            ),
                            secondary = ApplySingleChoiceOnly(
                                choice,
                                designEntries,
                                state,
                                exclusiveSources,
                                sourceSelectionMode,
                                dialog,
                                table,
                                sidebarBuilder,
                                filter,
                                visualGroups,
                                numberedGroups,
                                tags,
                            ),
                        ),
                    )
                }
            }
        }
        // mountLuna returns a nullable handle. canReplace requires that sourceContents can submit
        // designPanel, that the view is still DESIGN, and that designPanel is a direct child of
        // sourceHost and rowPanel a direct child of designPanel. It throws
        // UninitializedPropertyAccessException if sourceHost is unset.
        val mounted = HullModSourceRows.mountLuna(
            tree = tree,
            width = if (edgeToEdge) {
                // Uses the same width rule as the tree's lambda, applied to the scroll's content
                // width.
                min(tree.scroll.contentWidth, edgeToEdgeWidth)
            } else {
                SidebarLayout.constrainChildWidth(width, tree.scroll.contentWidth)
            },
            rows = rows,
            rowHeight = sourceRowHeight,
            gap = buttonGap,
            qualified = RowAvailability(rowContents, rowPanel),
            retain = RetainRowChild(rowContents, rowPanel),
            visuals = visualGroups.getOrPut("design_sources") { SelectionVisualGroup(VisualGroupProvider) },
            submit = DeferredSubmit(designActions),
            created = { designElements.add(it) },
            canInteract = {
                sourceContents.canSubmit(designPanel) &&
                    state.sourceBrowse.view == HullModSourceView.DESIGN &&
                    NativePanelTree.isDirectChild(
                        sourceHost.element ?: throw UninitializedPropertyAccessException("sourceHost"),
                        designPanel,
                    ) &&
                    NativePanelTree.isDirectChild(designPanel, rowPanel)
            },
        )
        // Stores the mounted handle for rowPanel in rowContents; this is skipped when mounting
        // returned null.
        mounted?.let { rowContents.retainRows(rowPanel, it) }
        // The tree is mounted only after the rows have been handed to mountLuna.
        tree.mount()
        // Applies previousOffset to the newly mounted tree's scroll.
        tree.restore(previousOffset)
        // Logged only when mounting succeeded. The leaves count is rows.size, which includes the
        // header, any no-match row and the group rows, not just entries.
        mounted?.let { handle ->
            RFDebugLog.diagnostic(
                feature = "hullmod_source_selection",
                panel = "hullmod",
                lifecycle = RFDebugLog.lifecycle(dialog, "hullmod"),
                target = "design_rows",
                phase = "mount",
                status = "success",
                fields = mapOf(
                    "assembly" to "shared-ui-tree",
                    "rootIdentity" to handle.identity(),
                    "leaves" to rows.size,
                ),
            )
        }
    }
}
