/*
 * Builds the search control on each call, taking surface and budget from the search port and
 * metrics from the layout plan held at mount time. The initial query comes from the browser's
 * session, and is empty when there is no session or query. Callbacks are wired through small
 * adapters for interactability, clearing panel filters, submitting and content-active state.
 * clearPanelFilters is a shared reference read when clearing runs, not at construction, so
 * rebinding it takes effect later.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.search.SearchInputState
import calvavo.ui.controls.SearchControl

import kotlin.jvm.internal.Ref

internal class MountSearchControl(
    private val searchPort: ProductionOrderPageView.Port,
    private val layout: Ref.ObjectRef<ProductionOrderLayoutPlan>,
    private val browse: ProductionOrderSourceView.BrowseState,
    private val browser: UIPanelAPI,
    private val search: SearchInputState,
    private val panel: CustomPanelAPI,
    private val owner: ProductionOrderSurface<ProductionOrderUI.Mounted>,
    private val clearPanelFilters: Ref.ObjectRef<() -> Unit>,
    private val table: UIPanelAPI
) : () -> SearchControl {
    override fun invoke(): SearchControl = ProductionOrderMainView.mountSearch(
        searchPort.surface,
        searchPort.budget,
        layout.element.metrics,
        search,
        browse.editor,
        ProductionOrderUI.sessions.get(browser)?.query.orEmpty(),
        SearchInteractableCheck(owner, searchPort),
        panel,
        ClearPanelFiltersAction(clearPanelFilters),
        SubmitSearchAction(browser, table, search, panel),
        SearchPortContentActive(searchPort)
    )
}
