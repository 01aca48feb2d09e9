/*
 * Mounts the production-order page's header controls on a game panel. mountTitle adds an element
 * the size of the budget rectangle and fills it with the native heading text. mountSearch builds a
 * SearchControl from the parsed submitted query and links it to the source browser's search input.
 * By default the modal barrier reuses the interactivity check. Both controls are placed by pinning
 * their top-left corner at the rectangle's origin.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TagDisplayAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.geometry.LayoutRect
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.input.DeferredUiActions
import calvavo.ui.layout.PickerSlot
import calvavo.api.ui.UiBudget
import calvavo.game.ui.NativeControls
import calvavo.localization.I18n
import calvavo.search.SearchInputState
import calvavo.search.SearchQueryParser
import calvavo.ui.controls.SearchControl
import calvavo.ui.layout.ResponsiveMetrics

/**
 * Production-order page surface that mounts the title and search controls.
 */
internal object ProductionOrderMainView {

    /** Mount the page title through the game-native heading control. */
    fun mountTitle(panel: CustomPanelAPI, rect: UiBudget) {
        // The element is built at the rectangle's width and height, then added to the panel. Its
        // returned position is anchored at rect.x and rect.y, so the title sits relative to the
        // panel's top-left corner.
        panel.addUIElement(panel.createUIElement(rect.width, rect.height, false).also { element ->
            NativeControls.heading(element, I18n.text("production.title"))
        }).inTL(rect.x, rect.y)
    }

    /** Mount the search control connected to the source browser's search input. */
    fun mountSearch(
        panel: CustomPanelAPI,
        rect: UiBudget,
        metrics: ResponsiveMetrics,
        editor: SearchInputState,
        sourceEditor: SearchInputState,
        submitted: String,
        canInteract: () -> Boolean,
        popupHost: CustomPanelAPI,
        reset: () -> Unit,
        changed: () -> Unit,
        contentActive: () -> Boolean = canInteract,
    ): SearchControl = SearchControl(
        parent = panel,
        width = rect.width,
        height = rect.height,
        data = editor,
        popupHost = popupHost,
        initialSubmitted = SearchQueryParser.parse(submitted),
        focusPeers = listOf(sourceEditor),
        metrics = metrics,
        canInteract = canInteract,
        contentActive = contentActive,
        reset = reset,
        changed = changed,
    ).also { it.panel.position.inTL(rect.x, rect.y) }

    /**
     * Mounts the fixed size, type and extra filter controls into the page's fixed slot
     * (FixedViewMountHandler): choices commit native tags or extra filters through the mounted
     * surface, and the range control applies the extra range. A pending reflow plan wins over
     * layout when the content is prepared again.
     */
    internal fun mountFixed(
        page: ProductionOrderPageView.Prepared,
        layout: ProductionOrderLayoutPlan,
        pending: Ref.ObjectRef<ProductionOrderLayoutPlan?>,
        state: ProductionOrderExtraFilters.State,
        visualGroups: LinkedHashMap<String, SelectionVisualGroup<Pair<Boolean, Boolean>>>,
        sources: Ref.ObjectRef<ProductionOrderSourceTags.Snapshot>,
        actions: DeferredUiActions,
        browser: UIPanelAPI,
        panel: CustomPanelAPI,
        surface: ProductionOrderSidebarHost,
        table: UIPanelAPI,
        tags: TagDisplayAPI,
        place: LayoutRect,
        owner: ProductionOrderSurface<ProductionOrderUI.Mounted>,
    ) = page.populate(
        PickerSlot.ORDER_FIXED_FILTERS,
        FixedViewMountHandler(
            state,
            pending,
            Ref.ObjectRef<ProductionOrderLayoutPlan?>().also { it.element = layout },
            visualGroups,
            sources,
            actions,
            browser,
            panel,
            surface,
            table,
            tags,
            place,
            owner,
            page,
        ),
    )
}
