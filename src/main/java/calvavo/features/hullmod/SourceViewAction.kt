/*
 * Rebuilds the hull-mod source browser for the view currently held in state.sourceBrowse. It first
 * throws away the cached panel of the other view, then delegates to showSource with the full set
 * of shared panel references, content holders, sources and layout values. The Ref holders are
 * shared with showSource, so clearing one here makes that side absent for the rebuild. When UI
 * diagnostics are enabled, it logs one record of the search.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import java.util.LinkedHashMap

import kotlin.jvm.internal.Ref

import lunalib.lunaUI.elements.LunaElement

import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.game.ui.NativeControls
import calvavo.sources.HullModSourceSelectionMode
import calvavo.sources.HullModSourceView
import calvavo.sources.HullModSources
import calvavo.sources.ModSource
import calvavo.ui.controls.NumberedGroupControl
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.style.LunaTreeStyle

/** Discards the panel of the view not being browsed, then rebuilds the current source view. */
internal class SourceViewAction(
    private val state: HullModState,
    private val designPanel: Ref.ObjectRef<CustomPanelAPI?>,
    private val sourceContents: HullModSourceContent,
    private val modPanel: Ref.ObjectRef<CustomPanelAPI?>,
    private val dialog: UIPanelAPI,
    private val activeSourcePanel: Ref.ObjectRef<CustomPanelAPI?>,
    private val modContent: Ref.ObjectRef<NativeControls.ScrollContent?>,
    private val designContent: Ref.ObjectRef<NativeControls.ScrollContent?>,
    private val builder: HullModSidebarBuilder,
    private val sourceHost: Ref.ObjectRef<CustomPanelAPI?>,
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>,
    private val modSources: List<ModSource>,
    private val sidebarBounds: HullModSidebarBounds,
    private val sourceSelectionMode: HullModSourceSelectionMode,
    private val table: UIPanelAPI,
    private val filter: (Boolean) -> Unit,
    private val width: Float,
    private val sourceRowHeight: Float,
    private val buttonGap: Float,
    private val edgeToEdge: Boolean,
    private val edgeToEdgeWidth: Float,
    private val exclusiveSources: Boolean,
    private val designElements: MutableList<LunaElement>,
    private val ownerOrder: List<String>,
    private val designsByOwner: Map<String, List<String>>,
    private val designOwners: HullModSources.DesignOwners,
    private val designEntries: List<Pair<String, String>>,
    private val numberedGroups: Ref.ObjectRef<NumberedGroupControl.Handle?>,
    private val tags: UIPanelAPI,
) : () -> Unit {
    override fun invoke() {
        // Only the panel of the view not being shown is discarded. Browsing MOD drops the design
        // panel, and any other view drops the mod panel. The active view's panel survives for
        // showSource to refresh.
        if (state.sourceBrowse.view == HullModSourceView.MOD) {
            designPanel.element?.let(sourceContents::discard)
            // Nulling the reference after discarding keeps it from pointing at a discarded panel.
            designPanel.element = null
        } else {
            modPanel.element?.let(sourceContents::discard)
            modPanel.element = null
        }
        // The view is read after the discard, and refresh = true is passed. The same modPanel and
        // designPanel holders just cleared are passed in, so showSource sees the discarded side as
        // null.
        showSource(
            activeSourcePanel,
            state,
            modContent,
            designContent,
            builder,
            sourceContents,
            sourceHost,
            modPanel,
            designPanel,
            visualGroups,
            dialog,
            modSources,
            sidebarBounds,
            sourceSelectionMode,
            table,
            filter,
            width,
            sourceRowHeight,
            buttonGap,
            edgeToEdge,
            edgeToEdgeWidth,
            exclusiveSources,
            designElements,
            ownerOrder,
            designsByOwner,
            designOwners,
            designEntries,
            numberedGroups,
            tags,
            state.sourceBrowse.view,
            refresh = true,
        )
        // Logging happens only when the diagnostics setting is on. It records the view name and
        // the query's length, not the query text.
        if (RefitSettings.dumpUiDiagnostics) {
                RFDebugLog.diagnostic("hullmod_source_search", "hullmod", RFDebugLog.lifecycle(dialog, "hullmod"), null, "query", "success", fields = mapOf("view" to state.sourceBrowse.view.name, "queryLength" to state.sourceBrowse.query.length))
        }
    }
}
