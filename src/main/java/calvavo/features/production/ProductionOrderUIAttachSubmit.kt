/*
 * Passes ProductionOrderUI.attachSubmit a handler that resets the native tag filters and then
 * clears all sidebar search and filter state. Both outcomes log a sidebar clear diagnostic. Both
 * also end with a UI rebuild, tagged clear_failed or clear_filters.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TagDisplayAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.diagnostics.RFDebugLog
import calvavo.geometry.LayoutRect
import calvavo.search.SearchInputState
import calvavo.ui.input.DeferredUiActions

internal class ProductionOrderUIAttachSubmit(
    private val browser: UIPanelAPI,
    private val tags: TagDisplayAPI,
    private val search: SearchInputState,
    private val browse: ProductionOrderSourceView.BrowseState,
    private val table: com.fs.starfarer.api.ui.UIPanelAPI,
    private val place: LayoutRect,
    private val actions: DeferredUiActions,
    private val panel: com.fs.starfarer.api.ui.CustomPanelAPI,
    private val surface: ProductionOrderSidebarHost
) : () -> Unit {
    override fun invoke() {
        ProductionOrderUI.attachSubmit(actions, browser, panel, surface, table, tags) {
            val clear = ProductionOrderSourceTags.resetFilters(browser, tags)
            // When the native reset fails, the search, mod and extra filter state are left as they
            // are, and only the failure reason is logged before the rebuild.
            if (!clear.success) {
                RFDebugLog.diagnostic(
                    "production_order_ui",
                    "production",
                    RFDebugLog.lifecycle(browser, "production-ui"),
                    "sidebar",
                    "clear",
                    "failure",
                    clear.reason
                )
                ProductionOrderUI.rebuild(browser, table, tags, place, "clear_failed")
            } else {
                // Every copy of the query is cleared: the input state, the browse query and
                // editor, and the session query, together with the mod and extra filters.
                search.reset()
                browse.query = ""
                browse.editor.reset()
                ProductionOrderUI.session(browser).query = ""
                ProductionOrderUI.mounted(browser)?.applied = ""
                ProductionOrderModFilter.set(browser, emptySet())
                ProductionOrderExtraFilters.reset(ProductionOrderExtraFilters.state(browser))
                // The search is then rerun with an empty query. Its success and reason only feed
                // the diagnostic, and a failed search still leads to the rebuild.
                val result = ProductionOrderSearch.apply(browser, table, "", true)
                RFDebugLog.diagnostic(
                    "production_order_ui",
                    "production",
                    RFDebugLog.lifecycle(browser, "production-ui"),
                    "sidebar",
                    "clear",
                    if (result.success) "success" else "failure",
                    result.reason
                )
                ProductionOrderUI.rebuild(browser, table, tags, place, "clear_filters")
            }
        }
    }
}
