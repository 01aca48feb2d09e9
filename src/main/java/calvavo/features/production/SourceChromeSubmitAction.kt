/*
 * Wraps one call to ProductionOrderUI.attachSubmitSourceSearch as a no-argument function. The
 * browse state, browser, table, tags, placement, deferred actions, panel and sidebar host are
 * fixed at construction and passed unchanged on every run.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TagDisplayAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.geometry.LayoutRect
import calvavo.ui.input.DeferredUiActions

/** Submits the source search for the mounted sidebar with the captured arguments. */
internal class SourceChromeSubmitAction(
    private val browse: ProductionOrderSourceView.BrowseState,
    private val browser: UIPanelAPI,
    private val table: UIPanelAPI,
    private val tags: TagDisplayAPI,
    private val place: LayoutRect,
    private val actions: DeferredUiActions,
    private val panel: CustomPanelAPI,
    private val surface: ProductionOrderSidebarHost
) : () -> Unit {
    override fun invoke() {
        // Each invocation repeats the full call, and nothing is cached between runs.
        ProductionOrderUI.attachSubmitSourceSearch(browse, browser, table, tags, place, actions, panel, surface)
    }
}
