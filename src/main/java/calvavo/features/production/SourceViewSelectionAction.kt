/*
 * Switches the browse state's source view and rebuilds the production order UI with the reason
 * "source_view", logging the change as a diagnostic. Selecting the view that is already active
 * does nothing, so there is no log entry and no rebuild.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.TagDisplayAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.diagnostics.RFDebugLog
import calvavo.geometry.LayoutRect
import calvavo.sources.HullModSourceView

internal class SourceViewSelectionAction(
    private val browse: ProductionOrderSourceView.BrowseState,
    private val browser: UIPanelAPI,
    private val table: UIPanelAPI,
    private val tags: TagDisplayAPI,
    private val place: LayoutRect
) : (HullModSourceView) -> Unit {
    override fun invoke(view: HullModSourceView) {
        // Compared by equality, so a view equal to the current one counts as already selected.
        if (browse.view != view) {
            browse.view = view
            RFDebugLog.diagnostic(
                "production_order_ui", "production", RFDebugLog.lifecycle(browser, "production-ui"),
                "sidebar", "source_view", "success",
                fields = mapOf(
                    "view" to view.name,
                    "selectionUnchanged" to true,
                    "itemRefresh" to false
                )
            )
            ProductionOrderUI.rebuild(browser, table, tags, place, "source_view")
        }
    }
}
