/*
 * Builds the design-source rows panel on demand. Each call passes the sidebar width, the source
 * height and a HullModDesignRowsBuilder carrying every captured value to rowContents.prepare. It
 * implements () -> CustomPanelAPI, so DesignSourceRebuild can pass it to rowContents.replace as a
 * factory. The Ref.ObjectRef fields are shared cells, so the scroll content, tree-rebuild
 * callback, source host and group handle read through them are whatever was last stored in them.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref
import lunalib.lunaUI.elements.LunaElement
import calvavo.game.ui.NativeControls
import calvavo.sources.HullModSourceSelectionMode
import calvavo.ui.controls.NumberedGroupControl
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.style.LunaTreeStyle

/**
 * Holds the inputs of one rebuild. visibleRows and visibleGroups are the filtered tree that
 * DesignSourceRebuild computed. previousOffset is the scroll offset read before the old rows were
 * discarded.
 */
internal class DesignRowsReplacement(
    private val rowContents: HullModSourceContent,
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
    private val builder: HullModSidebarBuilder,
    private val filter: (Boolean) -> Unit,
    private val rebuildDesignTree: Ref.ObjectRef<() -> Unit>,
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>,
    private val designElements: MutableList<LunaElement>,
    private val sourceContents: HullModSourceContent,
    private val designPanel: CustomPanelAPI,
    private val sourceHost: Ref.ObjectRef<CustomPanelAPI?>,
    private val numberedGroups: Ref.ObjectRef<NumberedGroupControl.Handle?>,
    private val tags: UIPanelAPI,
) : () -> CustomPanelAPI {
    /**
     * Arguments reach HullModDesignRowsBuilder in that class's order, not this constructor's: rowContents
     * goes after rebuildDesignTree, and sourceContents is passed separately from rowContents.
     */
    override fun invoke(): CustomPanelAPI = rowContents.prepare(width, sidebarBounds.sourceHeight, HullModDesignRowsBuilder(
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
        rowContents,
        visualGroups,
        designElements,
        sourceContents,
        designPanel,
        sourceHost,
        numberedGroups,
        tags,
    ))
}
