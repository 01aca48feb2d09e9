/*
 * Rebuilds the catalog's source tree. It saves the old tree's scroll, counts the rows that stay
 * visible, has the browser's source slot swap in a tree made by SourceTreeFactory, stores that
 * tree on the browser and reports a catalog-source-updated event. The row count is computed once
 * and given to both the factory and the event, so the two always agree. The layout, candidate and
 * panel-search refs pass through unchanged, so the factory sees whatever they hold when the slot
 * runs it.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI

import kotlin.jvm.internal.Ref

import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiTreeHandle
import calvavo.geometry.LayoutRect
import calvavo.sources.SourceChoices
import calvavo.ui.controls.SearchControl
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.ResponsiveMetrics

internal class PrepareSourceAction(
    private val browser: TargetTestWeaponBrowser,
    private val context: UiContentPreparation,
    private val sourceBox: LayoutRect,
    private val root: CustomPanelAPI,
    private val sourceHeight: Float,
    private val layout: Ref.ObjectRef<CatalogLayout.BrowserPlan>,
    private val metrics: ResponsiveMetrics,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>,
    private val panelSearch: Ref.ObjectRef<SearchControl?>,
) : () -> Unit {
    /**
     * Saves the scroll of the current source tree, replaces it with a freshly
     * built one through the source slot and reports the update.
     */
    override fun invoke() {
        val previous = browser.sourceTree
        // Saves the scroll before the replace, while the old tree still exists. This step is
        // skipped on the first build, when there is no tree yet.
        previous?.saveScroll()
        // Counts rows under the same base query the tree uses, and skips collapsed groups through
        // SourceRowFilter.
        val sourceRows =
            SourceChoices.visibleRows(
                state = browser.state,
                sources = browser.sources,
                baseQuery = "target-test-catalog",
                filter = SourceRowFilter,
            )
        val next =
            browser.sourceSlot.replace(
                context = context.surface,
                bounds = sourceBox,
                factory =
                    SourceTreeFactory(
                        sourceBox = sourceBox,
                        sourceHeight = sourceHeight,
                        layout = layout,
                        root = root,
                        browser = browser,
                        sourceRows = sourceRows,
                        metrics = metrics,
                        context = context,
                        candidate = candidate,
                        panelSearch = panelSearch,
                    ),
            )
        // Kept on the browser so the next rebuild can save this tree's scroll.
        browser.sourceTree = next
        val results = browser.resultScroller
        // The result offset comes from the live scroller, or from the stored resultOffset when
        // there is no scroller. resultsRetained is true only when the browser's panel is this same
        // root object, compared by identity.
        browser.observe(
            "catalog-source-updated",
            mapOf(
                "side" to browser.side.name,
                "view" to browser.state.sourceBrowse.view.name,
                "query" to browser.state.sourceBrowse.query,
                "sourceRows" to sourceRows,
                "resultOffset" to
                    (results?.yOffset ?: browser.resultOffset),
                "resultsRetained" to (browser.panel === root),
            ),
        )
    }
}
