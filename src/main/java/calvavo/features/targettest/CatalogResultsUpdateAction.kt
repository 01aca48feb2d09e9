/*
 * Refreshes the catalog results in place. It first confirms that the browser is open and still
 * owns root. It then recomputes the scroll offset and filters the catalog by facet, ship type and
 * extra filters. When the results equal those displayed, only the scroll position is restored;
 * otherwise the tree updates its items and notice sections and the change is reported through
 * observe.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI

import kotlin.jvm.internal.Ref

import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiUpdateStatus
import calvavo.ui.layout.CatalogLayout

internal class CatalogResultsUpdateAction(
    private val browser: TargetTestTargetBrowser,
    private val root: CustomPanelAPI,
    private val candidate: Ref.ObjectRef<UiTreeHandle>
) : () -> Unit {
    override fun invoke() {
        // Rejects work for a closed browser or a replaced panel instead of updating a tree that no
        // longer belongs to it.
        if (browser.closed || browser.panel !== root)
            error("target_catalog_owner_retired")
        val tree = checkNotNull(candidate.element)
        // Combines the stored offset, the scroller's current offset (null without a scroller) and
        // the reset flag, and the flag is then consumed so a reset applies once.
        browser.offset = CatalogLayout.resultOffset(browser.offset, browser.scroller?.getYOffset(),
            browser.resetResultOffset)
        browser.resetResultOffset = false
        val nextResults = browser.catalog.filtered(browser.facet, browser.shipType, browser.extra)
        if (browser.displayedItems == nextResults) {
            // Unchanged results keep the tree and only restore the scroll offset.
            browser.scroller?.yOffset = browser.offset
        } else {
            val status = tree.updateContents(setOf("CATALOG_ITEMS", "CATALOG_NOTICE"))
            // A non-APPLIED status aborts before the observation is recorded.
            if (status != UiUpdateStatus.APPLIED) error("target_catalog_results_update_failed:$status")
            browser.observe("target-catalog-results-updated", mapOf(
                "kind" to browser.kind.name,
                "filtered" to nextResults.size,
                "rootIdentity" to tree.identity(),
                "editorRetained" to true
            ))
        }
    }
}
