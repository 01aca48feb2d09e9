/*
 * Coordinates the production order sidebar's filter and search commands against a native browser
 * panel. Per-browser sessions live in a weak map, and their stored query feeds every forced search
 * reapply. Mod and extra-filter changes follow the same path: update the filter state, reapply the
 * search, reset the filter and reapply again if that fails, log the first outcome, then refresh
 * content in place or rebuild when the refresh cannot be done. Submitted commands run through
 * deferred actions, guarded by a check that the sidebar still matches the browser's current table
 * and tag panel.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TagDisplayAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.WeakHashMap
import lunalib.lunaUI.elements.LunaElement
import calvavo.diagnostics.RFDebugLog
import calvavo.geometry.LayoutRect
import calvavo.search.SearchInputState
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.input.DeferredUiActions
import calvavo.ui.style.LunaTreeStyle
import calvavo.ui.style.UiColorStyle

internal object ProductionOrderUI {
    /**
     * Keyed weakly by the browser panel, so an entry can be dropped once that panel is no longer
     * referenced elsewhere. Where no session exists, readers fall back to an empty query.
     */
    private val sessions = WeakHashMap<UIPanelAPI, ProductionOrderSession<ProductionOrderSurface<Mounted>>>()

    /**
     * Styles the button from its selected and enabled state and registers it in the visual group
     * for groupId, creating that group on first use. extraState must be non-null whenever enabled
     * is evaluated, because the lambda asserts it.
     */
    private fun attachBindSelection(
        visualGroups: LinkedHashMap<String, SelectionVisualGroup<Pair<Boolean, Boolean>>>,
        extraState: ProductionOrderExtraFilters.State?,
        groupId: String,
        button: LunaElement,
        selected: () -> Boolean,
    ): AutoCloseable {
        val enabled: () -> Boolean = {
            ProductionOrderExtraFilters.enabled(
                groupId,
                extraState!!,
            )
        }
        LunaTreeStyle.bind(button, enabled) { LunaTreeStyle.highlight(selected()) }
        val visualGroup = visualGroups.getOrPut(groupId) { SelectionVisualGroup<Pair<Boolean, Boolean>>() }
        // The group samples the pair of selected and enabled flags and restyles the button with
        // that pair, so both flags come from a single sampling. The returned handle is whatever
        // the group's add gives back.
        return visualGroup.add({ selected() to enabled() }) { (value, isEnabled) ->
            LunaTreeStyle.refresh(button, { isEnabled }) { LunaTreeStyle.highlight(value) }
        }
    }

    /**
     * Holds only when the browser's mounted panel is this panel and the mounted table is this
     * table, the surface still reports the panel as mounted with brightness above zero, and the
     * browser's current tag panel and source table are these same instances. All comparisons are
     * by reference.
     */
    private fun attachCurrentOwner(
        browser: UIPanelAPI,
        panel: CustomPanelAPI,
        surface: ProductionOrderSidebarHost,
        table: UIPanelAPI,
        tags: TagDisplayAPI,
    ): Boolean {
        return ownsCommand(
            current = mounted(browser)?.panel,
            expected = panel,
            attached = surface.mounted(panel) && surface.brightness() > 0.0f,
            sameTable = mounted(browser)?.table === table,
        ) &&
            ProductionOrderSourceTags.findPanel(browser) === tags &&
            ProductionOrderSourceTags.table(browser) === table
    }

    private fun attachSubmit(
        actions: DeferredUiActions,
        browser: UIPanelAPI,
        panel: CustomPanelAPI,
        surface: ProductionOrderSidebarHost,
        table: UIPanelAPI,
        tags: TagDisplayAPI,
        action: () -> Unit,
    ) {
        // The ownership test is passed as a lambda, so it reads state whenever submitCommand
        // evaluates it, not the state at attach time.
        val currentOwner: () -> Boolean =
            { attachCurrentOwner(browser, panel, surface, table, tags) }
        submitCommand(actions, currentOwner, action)
    }

    private fun attachApplyModSelection(
        browse: ProductionOrderSourceView.BrowseState,
        designGroups: List<ProductionOrderSourceTags.Group>,
        browser: UIPanelAPI,
        table: UIPanelAPI,
        tags: TagDisplayAPI,
        place: LayoutRect,
        ids: Set<String>,
        clearAllSources: Boolean = false,
    ) {
        // Each design group is cleared by selecting its first entry, so every group needs at least
        // one entry. Because all stops at the first failure, later groups are left untouched. For
        // example, with three groups where the second select fails, the third is never tried and
        // the sidebar rebuilds with reason clear_design_failed before the mod filter changes.
        if (ProductionOrderModFilter.clearsDesignSources(browse.mode, clearAllSources)) {
            val cleared = designGroups.all { group ->
                ProductionOrderSourceTags
                    .select(browser, tags, group, group.entries.first())
                    .success
            }
            if (!cleared) {
                rebuild(browser, table, tags, place, "clear_design_failed")
                return
            }
        }
        ProductionOrderModFilter.set(browser, ids)
        val view = ProductionOrderSearch.apply(
            api = browser,
            table = table,
            value = sessions[browser]?.query.orEmpty(),
            force = true,
        )
        if (!view.success) {
            // Fall back to an unfiltered table; the first result is still the one reported.
            ProductionOrderModFilter.set(browser, emptySet())
            ProductionOrderSearch.apply(
                api = browser,
                table = table,
                value = sessions[browser]?.query.orEmpty(),
                force = true,
            )
        }
        // selectedMods is read after any fallback, so on failure it logs the emptied set even
        // though before and after come from the failed apply.
        RFDebugLog.diagnostic(
            "production_order_ui",
            "production",
            RFDebugLog.lifecycle(browser, "production-ui"),
            "sidebar",
            "mod_filter",
            if (view.success) "success" else "failure",
            view.reason,
            mapOf(
                "selectedMods" to ProductionOrderModFilter.get(browser),
                "mode" to browse.mode.name,
                "before" to view.before,
                "after" to view.after,
            ),
        )
        // The refresh runs only after a successful search, because || short-circuits. The refresh
        // keeps the scroll window, and a full rebuild covers a failed search or a refused refresh.
        if (!view.success || !refreshSourceContent(browser, table, tags, "mod_filter", preserveWindow = true)) {
            rebuild(browser, table, tags, place, "mod_filter")
        }
    }

    private fun attachSubmitSourceSearch(
        browse: ProductionOrderSourceView.BrowseState,
        browser: UIPanelAPI,
        table: UIPanelAPI,
        tags: TagDisplayAPI,
        place: LayoutRect,
        actions: DeferredUiActions,
        panel: CustomPanelAPI,
        surface: ProductionOrderSidebarHost,
    ) {
        // The query is copied from the editor into the browse state only when the guarded action
        // runs. The source content is then rebuilt in full rather than refreshed, and the tag
        // selection is left as it was.
        attachSubmit(actions, browser, panel, surface, table, tags) {
            browse.query = browse.editor.currentSearch
            RFDebugLog.diagnostic(
                "production_order_ui",
                "production",
                RFDebugLog.lifecycle(browser, "production-ui"),
                "sidebar",
                "source_search",
                "success",
                fields = mapOf(
                    "query" to browse.query,
                    "browser" to browser.javaClass.simpleName,
                    "selectionUnchanged" to true,
                ),
            )
            rebuild(browser, table, tags, place, "source_search")
        }
    }

    private fun attachApplyExtraFilter(
        browser: UIPanelAPI,
        table: UIPanelAPI,
        extraState: ProductionOrderExtraFilters.State?,
        tags: TagDisplayAPI,
        place: LayoutRect,
        groupId: String,
    ) {
        // Unlike the mod path, a failure here resets only the filter group named by groupId, and
        // only if its definition exists and has a reset.
        val view = ProductionOrderSearch.apply(
            api = browser,
            table = table,
            value = sessions[browser]?.query.orEmpty(),
            force = true,
        )
        if (!view.success) {
            // Reset the failing filter group and reapply the current query.
            ProductionOrderExtraFilters
                .definition(groupId)
                ?.reset
                ?.invoke(extraState!!)
            ProductionOrderSearch.apply(
                api = browser,
                table = table,
                value = sessions[browser]?.query.orEmpty(),
                force = true,
            )
        }
        // The diagnostic call asserts extraState on every path, so this method needs it non-null
        // even when the search succeeds.
        RFDebugLog.diagnostic(
            "production_order_ui",
            "production",
            RFDebugLog.lifecycle(browser, "production-ui"),
            "sidebar",
            "extra_filter",
            if (view.success) "success" else "failure",
            view.reason,
            ProductionOrderExtraFilters.diagnostic(extraState!!) + mapOf(
                "group" to groupId,
                "browser" to browser.javaClass.simpleName,
                "before" to view.before,
                "after" to view.after,
            ),
        )
        if (!view.success || !refreshFixedSelection(browser, table, tags, true)) {
            rebuild(browser, table, tags, place)
        }
    }

    /**
     * Per-mount state for one sidebar instance. It holds the panel, table and tag references that
     * the ownership check compares, plus mutable source snapshot, applied value, row list, layout
     * plan and source content. buildSource and syncSelectionGroups derive content and group ids
     * from a source snapshot, and reflow takes a new layout plan and reports success as a Boolean.
     */
    private class Mounted(
        val panel: CustomPanelAPI,
        val rect: LayoutRect,
        var sources: ProductionOrderSourceTags.Snapshot,
        val search: SearchInputState,
        val table: UIPanelAPI,
        var applied: String,
        private var rows: List<Int>?,
        private var layout: ProductionOrderLayoutPlan,
        private val renderKey: Pair<String, UiColorStyle>,
        private val tags: TagDisplayAPI,
        private val page: ProductionOrderPageView.Prepared,
        private val sourceChrome: ProductionOrderSourceView.Chrome,
        private var sourceContent: ProductionOrderSourceView.Content,
        private val buildSource: (ProductionOrderSourceTags.Snapshot) -> ProductionOrderSourceView.Content,
        private val syncSelectionGroups: (ProductionOrderSourceTags.Snapshot) -> List<String>,
        private val nativePresentation: ProductionOrderSourceTags.PresentationLease?,
        private val tableViewport: ProductionOrderTableViewport?,
        private val tableWidth: ProductionOrderTableWidth?,
        private val horizontal: ProductionOrderLayout.WidthPlan?,
        private val surface: ProductionOrderSidebarHost,
        private val reflow: (ProductionOrderLayoutPlan) -> Boolean,
    )
}
