/*
 * Runs as a deferred no-argument action that swaps the prepared hull mod sidebar into the refit
 * dialog. It records the host panel, mounts and positions the custom panel, refreshes selection
 * highlights, hides the vanilla sidebar, and logs layout diagnostics under a performance
 * measurement. It then publishes the surface and hands each control and action set to its page
 * section as owned content. Finally it publishes the page and unmounts the surfaces it replaces.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiContentLease
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.HullModSidebarDiagnostics
import calvavo.diagnostics.ui.ScrollRenderDiagnostics
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativePanelTree
import calvavo.sources.ModSource
import calvavo.sources.SourceTreeState
import calvavo.ui.controls.NumberedGroupControl
import calvavo.ui.controls.SearchControl
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.input.DeferredUiActions
import calvavo.ui.layout.NumberedGroupGrid
import calvavo.ui.layout.NumberedGroupPlan
import calvavo.ui.style.LunaTreeStyle

/**
 * Holds everything the builder prepared so the swap can run later in one step; custom, modePanel
 * and tabPanel must be non-null by then, or the !! checks throw.
 */
internal class HullModSidebarMountAction(
    private val preparedHost: Ref.ObjectRef<UIPanelAPI?>,
    private val parent: UIPanelAPI,
    private val custom: CustomPanelAPI?,
    private val leftInset: Float,
    private val topInset: Float,
    private val vanillaSidebar: UIPanelAPI,
    private val ownerOrder: List<String>,
    private val dialog: UIPanelAPI,
    private val surface: HullModSidebarBuilder.Surface,
    private val workspace: UIPanelAPI,
    private val page: HullModSidebarPageView.Prepared,
    private val typeActions: TypeViewportTraceActions,
    private val actionActions: DeferredUiActions,
    private val modeActions: DeferredUiActions,
    private val tabActions: DeferredUiActions,
    private val groupControl: NumberedGroupControl.Handle,
    private val hSearch: SearchControl,
    private val sourceSearch: SearchControl,
    private val sourceContents: HullModSourceContent,
    private val previousSurfaces: List<UIComponentAPI>,
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>,
    private val numberedGroups: Ref.ObjectRef<NumberedGroupControl.Handle?>,
    private val designsByOwner: Map<String, List<String>>,
    private val width: Float,
    private val height: Float,
    private val edgeToEdge: Boolean,
    private val fixedWidth: Float,
    private val gridWidth: Float,
    private val contentWidth: Float,
    private val typeScroll: NativeControls.ScrollContent,
    private val typeNeededHeight: Float,
    private val sidebarBounds: HullModSidebarBounds,
    private val modSources: List<ModSource>,
    private val rowHeight: Float,
    private val buttonGap: Float,
    private val designContent: Ref.ObjectRef<NativeControls.ScrollContent?>,
    private val modePanel: CustomPanelAPI?,
    private val tabPanel: CustomPanelAPI?,
    private val groupGeometry: NumberedGroupGrid,
    private val groupCells: NumberedGroupPlan,
    private val widestGroupDigit: Float,
    private val typeButtons: List<ButtonAPI>,
    private val designEntries: List<Pair<String, String>>,
    private val entries: List<HullModSidebarBuilder.TagEntry>,
    private val typeTrace: ScrollRenderDiagnostics,
) : Function0<Unit> {
    override fun invoke() {
        // Stores parent in the shared reference so the caller can see which panel hosts the
        // prepared sidebar.
        preparedHost.element = parent
        NativePanelTree.mountOnce(parent, custom!!)
        // Places the panel at the insets within parent, and the recompute call below applies the
        // new position.
        custom.position.inTL(leftInset, topInset)
        GameAccess.invoke(custom.position, "recompute")
        // Refresh highlights once the replacement surface is mounted.
        refreshHighlights(visualGroups, numberedGroups)
        // The vanilla sidebar is only made transparent, not unmounted, so it stays in the panel
        // tree.
        vanillaSidebar.opacity = 0f
        // Design row count for diagnostics: one header row per owner with designs,
        // plus its designs unless that owner is collapsed.
        val designRows = 1 + ownerOrder.filter { designsByOwner[it].orEmpty().isNotEmpty() }
            .sumOf { owner ->
                1 + if (SourceTreeState.isCollapsed("hullmods:design:$owner")) 0 else designsByOwner[owner].orEmpty().size
            }
        // designRows adds one top row, so owners A (3 designs, expanded), B (2, collapsed) and C
        // (none) give 1 + (1+3) + (1+0) = 6.
        UiPerformance.measure(dialog, "hullmod", UiPerformance.Operation.HULLMOD_CONTROL_DIAGNOSTICS) {
            // Uses the first group cell's width as the representative cell width.
            HullModSidebarDiagnostics.dump(width, height, edgeToEdge, fixedWidth, gridWidth,
                contentWidth, typeScroll, typeNeededHeight, sidebarBounds, modSources.size + 1,
                designRows, rowHeight, buttonGap, designContent.element?.contentWidth, hSearch.panel,
                modePanel!!, tabPanel!!, groupGeometry, groupCells.cells.first().width, widestGroupDigit)
            RFDebugLog.info(
                "HullModUI: using Luna sidebar types=${typeButtons.size}, modSources=${modSources.size}, designSources=${designEntries.size}, tags=${entries.size}")
        }
        // Records the workspace, dialog, mounted panel and host as the surface's published state.
        surface.publication = HullModSidebarBuilder.Published(workspace, dialog, custom!!, parent)
        // Hands each page section the controls and action sets it now owns, keyed by role such as
        // commands or editor.
        page.get("types").ownContent("commands", typeActions)
        // A lease with no height that exists only so that closing it also closes the type scroll
        // render trace.
        page.get("types").ownContent("render-diagnostics", object : UiContentLease {
            override val contentHeight: Float = 0f

            override fun close() {
                typeTrace.close()
            }
        })
        page.get("groupActions").ownContent("commands", actionActions)
        page.get("modes").ownContent("commands", modeActions)
        page.get("sourceTabs").ownContent("commands", tabActions)
        page.get("itemGroups").ownContent("groups", groupControl)
        page.get("search").ownContent("editor", hSearch)
        page.get("sourceSearch").ownContent("editor", sourceSearch)
        page.get("source").ownContent("sources", sourceContents)
        // Publishes only after every section has its content assigned.
        page.publish()
        // Old surfaces are removed last, after the new sidebar is mounted and published, so parent
        // is not left without a sidebar in between.
        previousSurfaces.forEach { NativePanelTree.unmount(parent, it) }
    }
}
