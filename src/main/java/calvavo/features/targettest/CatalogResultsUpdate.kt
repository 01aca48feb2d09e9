/*
 * A callback that refreshes the catalog's item list and notice when the browser's filtered weapons
 * change. It saves the scroll offset, updates just those two contents and then reports the new
 * count through the browser's observer.
 */
package calvavo.features.targettest

import kotlin.jvm.internal.Ref

import com.fs.starfarer.api.ui.CustomPanelAPI

import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiUpdateStatus

internal class CatalogResultsUpdate(
    private val browser: TargetTestWeaponBrowser,
    private val root: CustomPanelAPI,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>,
) : () -> Unit {
    override fun invoke() {
        // Refuses to run once the browser has closed or its panel is no longer the root this
        // callback was built for.
        check(!browser.closed && browser.panel === root) { "weapon_catalog_owner_retired" }
        val value = checkNotNull(candidate.element)
        val next = browser.filtered()
        // Equal lists skip the update entirely, so nothing is redrawn or reported.
        if (browser.displayedItems != next) {
            // Keep the scroll position only when the scroller reports a usable offset.
            browser.resultOffset = browser.resultScroller?.yOffset?.takeIf { it.isFinite() && it >= 0f }
                ?: browser.resultOffset
            val status = value.updateContents(setOf("CATALOG_ITEMS", "CATALOG_NOTICE"))
            if (status != UiUpdateStatus.APPLIED) error("weapon_catalog_results_update_failed:$status")
            browser.observe(
                "catalog-results-updated",
                mapOf(
                    "side" to browser.side.name,
                    "filtered" to next.size,
                    "rootIdentity" to value.identity(),
                    "editorRetained" to true,
                ),
            )
        }
    }
}
