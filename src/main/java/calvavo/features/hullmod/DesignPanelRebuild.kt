/*
 * Runs a full design-source rebuild through UiPerformance.measure, keyed by the dialog, the
 * "hullmod" category and the SOURCE_TREE_REBUILD operation. Each call builds a DesignRowCounts
 * over the shared designElements list and a new DesignSourceRebuild from the captured fields.
 * Nothing carries over between calls except the shared list, the map and the Ref cells.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref
import lunalib.lunaUI.elements.LunaElement
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.NativeControls
import calvavo.sources.HullModSourceSelectionMode
import calvavo.sources.HullModSources
import calvavo.ui.controls.NumberedGroupControl
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.style.LunaTreeStyle

/**
 * Takes the same values as DesignSourceRebuild. dialog is used twice: as the measurement key and
 * as the rebuild's own dialog argument.
 */
internal class DesignPanelRebuild(
    private val dialog: UIPanelAPI,
    private val designElements: MutableList<LunaElement>,
    private val designContent: Ref.ObjectRef<NativeControls.ScrollContent?>,
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>,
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
    private val table: UIPanelAPI,
    private val builder: HullModSidebarBuilder,
    private val filter: (Boolean) -> Unit,
    private val rebuildDesignTree: Ref.ObjectRef<() -> Unit>,
    private val sourceContents: HullModSourceContent,
    private val sourceHost: Ref.ObjectRef<CustomPanelAPI?>,
    private val numberedGroups: Ref.ObjectRef<NumberedGroupControl.Handle?>,
    private val tags: UIPanelAPI,
) : () -> Unit {
    /**
     * DesignRowCounts receives the same list that DesignSourceRebuild also clears. invoke
     * ignores whatever UiPerformance.measure returns.
     */
    private fun rebuild() = UiPerformance.measure(
        dialog,
        "hullmod",
        UiPerformance.Operation.SOURCE_TREE_REBUILD,
        DesignRowCounts(designElements),
        DesignSourceRebuild(
        designContent,
        visualGroups,
        designElements,
        state,
        ownerOrder,
        rowContents,
        rowsPanel,
        designPanel,
        designsByOwner,
        designOwners,
        width,
        sidebarBounds,
        sourceRowHeight,
        buttonGap,
        edgeToEdge,
        edgeToEdgeWidth,
        designEntries,
        exclusiveSources,
        sourceSelectionMode,
        dialog,
        table,
        builder,
        filter,
        rebuildDesignTree,
        sourceContents,
        sourceHost,
        numberedGroups,
        tags,
        ))

    /**
     * Implementing () -> Unit lets an instance be stored and called wherever a plain rebuild
     * callback is expected.
     */
    override fun invoke() {
        rebuild()
    }
}
