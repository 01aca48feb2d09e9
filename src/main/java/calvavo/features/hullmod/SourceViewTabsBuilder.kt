/*
 * Builds the two tabs that switch the hull-mod source browser between its MOD and DESIGN views,
 * one tab per layout cell in tabCells. The class is a Function0, so a caller runs the build by
 * invoking it. Its constructor only stores the panels, refs and data that a tab click later passes
 * unchanged to showSource. The Ref.ObjectRef holders are read when the deferred switch runs, so it
 * sees the panels current at that moment rather than those present at construction. Each tab's
 * highlight follows state.sourceBrowse.view, and a click queues the switch on tabActions instead
 * of running it inside the input handler.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.jvm.internal.Ref
import lunalib.lunaUI.elements.LunaElement
import calvavo.game.ui.NativeControls
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.sources.HullModSourceSelectionMode
import calvavo.sources.HullModSourceView
import calvavo.sources.HullModSources
import calvavo.sources.ModSource
import calvavo.ui.controls.LunaFilterButton
import calvavo.ui.controls.NumberedGroupControl
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.input.DeferredUiActions
import calvavo.ui.style.LunaTreeStyle

internal class SourceViewTabsBuilder(
    private val exclusiveSources: Boolean,
    private val tabCells: List<LayoutRect>,
    private val tabPanel: CustomPanelAPI,
    private val state: HullModState,
    private val tabQualified: () -> Boolean,
    private val tabActions: DeferredUiActions,
    private val activeSourcePanel: Ref.ObjectRef<CustomPanelAPI?>,
    private val modContent: Ref.ObjectRef<NativeControls.ScrollContent?>,
    private val designContent: Ref.ObjectRef<NativeControls.ScrollContent?>,
    private val sidebarBuilder: HullModSidebarBuilder,
    private val sourceContents: HullModSourceContent,
    private val sourceHost: Ref.ObjectRef<CustomPanelAPI?>,
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>,
    private val modPanel: Ref.ObjectRef<CustomPanelAPI?>,
    private val designPanel: Ref.ObjectRef<CustomPanelAPI?>,
    private val dialog: UIPanelAPI,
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
    private val designElements: List<LunaElement>,
    private val ownerOrder: List<String>,
    private val designsByOwner: Map<String, List<String>>,
    private val designOwners: HullModSources.DesignOwners,
    private val designEntries: List<Pair<String, String>>,
    private val numberedGroups: Ref.ObjectRef<NumberedGroupControl.Handle?>,
    private val tags: UIPanelAPI,
) : Function0<Unit> {
    override fun invoke() {
        // Zipping with tabCells drops any model that has no cell, so with a single cell only the
        // MOD tab is built. The exclusiveSources flag changes only which hint text each tab shows.
        listOf(
            Triple(HullModSourceView.MOD, "hullmods.modSource", if (exclusiveSources) "hullmods.modSourceHintExclusive" else "hullmods.modSourceHint"),
            Triple(HullModSourceView.DESIGN, "hullmods.designSource", if (exclusiveSources) "hullmods.designSourceHintExclusive" else "hullmods.designSourceHint"),
        ).zip(tabCells).forEach { (model, cell) ->
            val (view, labelKey, hintKey) = model
            val label = I18n.text(labelKey)
            val tabHolder = tabPanel.createUIElement(cell.width, cell.height, false)
            // The result of createUIElement is asserted non-null here, so a null holder throws
            // before any tab is added.
            val tab = LunaFilterButton.create(tabHolder!!, cell.width, cell.height, label, I18n.text(hintKey))
            // The highlight lambda compares this tab's view with the current browse view. For
            // example, while the view is DESIGN, the MOD tab gets highlight(false) and the DESIGN
            // tab gets highlight(true).
            bindHighlight(visualGroups, tab, "source_view") { LunaTreeStyle.highlight(state.sourceBrowse.view == view) }
            tab.onClick { event ->
                // Consumed or unqualified events are left untouched for other handlers.
                if (event.isConsumed) return@onClick
                if (!tabQualified()) return@onClick
                // Only a left-button press on the tab that is not already showing switches views.
                // Clicking the active tab, or using another button, does nothing except consume
                // the event.
                if (event.isLMBDownEvent && state.sourceBrowse.view != view) {
                    // The rebuild is handed to tabActions rather than run inside this click
                    // handler. This tab's view is passed last, so showSource receives the view
                    // that was clicked.
                    tabActions.submit {
                        showSource(
                            activeSourcePanel, state, modContent, designContent, sidebarBuilder, sourceContents, sourceHost, modPanel,
                            designPanel, visualGroups, dialog, modSources, sidebarBounds, sourceSelectionMode, table, filter,
                            width, sourceRowHeight, buttonGap, edgeToEdge, edgeToEdgeWidth, exclusiveSources, designElements,
                            ownerOrder, designsByOwner, designOwners, designEntries, numberedGroups, tags, view,
                        )
                    }
                    tab.playClickSound()
                }
                // Every qualified, unconsumed event is consumed here, including those that caused
                // no switch, so later handlers skip it.
                event.consume()
            }
            // The holder is added only after the button and its handlers are set, and it is placed
            // at the cell's top-left corner.
            tabPanel.addUIElement(tabHolder).inTL(cell.x, cell.y)
        }
    }
}
