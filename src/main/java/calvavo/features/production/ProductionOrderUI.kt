/*
 * Keeps one production-order session per native browser panel and keeps the enhanced overlay's
 * search in step with the native table. submitSearch runs when a query is submitted: it checks
 * that the mounted content still matches the browser, table, tag panel and wrapper, then applies
 * the query. syncMounted runs per owner and, for each browser still mounted under it, either
 * rebuilds when source tags or the viewport changed or reapplies the stored query when table rows
 * changed. Both paths store a row signature, so later syncs can detect change.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TagDisplayAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.WeakHashMap
import calvavo.configuration.PanelTakeoverMode
import calvavo.configuration.RefitSettings
import calvavo.game.ui.NativeTakeoverGate
import calvavo.game.ui.TakeoverRetryBoundary
import calvavo.game.ui.UiDiscoveryGate
import calvavo.game.ui.getChildrenCopy
import calvavo.game.ui.getParent
import calvavo.search.SearchInputState

internal object ProductionOrderUI {
    /**
     * Weak keys let a session go once its browser panel is no longer referenced elsewhere.
     */
    internal val sessions = WeakHashMap<UIPanelAPI, ProductionOrderSession<ProductionOrderSurface<Mounted>>>()
    private val occlusionRetry = OcclusionRetry()
    private val failedAttempts = NativeTakeoverGate<UIPanelAPI>(
        TakeoverRetryBoundary.CONTRACT_CHANGE,
    )

    internal fun session(browser: UIPanelAPI): ProductionOrderSession<ProductionOrderSurface<Mounted>> =
        sessions.getOrPut(browser) {
            // Sessions are created lazily; the flag is true only when the browser's runtime class
            // simple name is one of these two names.
            ProductionOrderSession(browser.javaClass.simpleName in setOf("WeaponBlueprintBrowser", "FighterBlueprintBrowser"))
        }

    /**
     * Returns a copied list, so the loop in syncMounted does not run over the weak map's live key
     * set.
     */
    private fun mountedBrowsers(): List<UIPanelAPI> =
        sessions.filterValues {
            it.mounted != null || it.attachment() != null
        }.keys.toList()

    /**
     * Short-circuits: released is queried only while the retry is waiting for this owner, and it
     * is given a snapshot of the owner's current children.
     */
    fun occlusionReleased(owner: UIPanelAPI): Boolean =
        occlusionRetry.waiting(owner) && occlusionRetry.released(owner, owner.getChildrenCopy())

    private fun attachment(browser: UIPanelAPI): ProductionOrderSurface<Mounted>? =
        sessions[browser]?.attachment()

    /**
     * A retiring attachment counts as unmounted, so no caller touches a surface that is being
     * taken down.
     */
    internal fun mounted(browser: UIPanelAPI): Mounted? =
        attachment(browser)?.takeIf { !it.retiring }?.content

    private fun surfaceAttached(browser: UIPanelAPI, panel: CustomPanelAPI): Boolean =
        mounted(browser)?.let { it.panel === panel && it.surface.mounted(panel) } == true

    // Applies native search only after proving that the observed browser, table,
    // source tags and wrapper panel still belong to the same production session.
    internal fun submitSearch(
        browser: UIPanelAPI,
        table: UIPanelAPI,
        editor: SearchInputState,
        panel: CustomPanelAPI,
    ) {
        if (!ProductionOrderOwnership.writableBrowser(browser)) return
        if (RefitSettings.effectiveProductionPanelMode != PanelTakeoverMode.ENHANCED) return
        val current = mounted(browser) ?: return
        // Every check is by identity. Any mismatch means the submit came from a stale editor,
        // table or panel, and the search is left untouched.
        val live =
            current.search === editor &&
                current.table === table &&
                current.panel === panel &&
                surfaceAttached(browser, panel) &&
                nativeIdentityMatches(
                    current.table,
                    ProductionOrderSourceTags.table(browser),
                    current.tags,
                    ProductionOrderSourceTags.findPanel(browser),
                )
        if (!live) return
        val query = editor.currentSearch
        val result = ProductionOrderSearch.apply(browser, table, query, true)
        if (result.success) {
            session(browser).query = query
            current.applied = query
        } else {
            editor.currentSearch = ""
            editor.searchEditor.clear()
            session(browser).query = ""
            current.applied = ""
            ProductionOrderSearch.apply(browser, table, "", true)
        }
        // Storing the post-search signature stops the next syncSearch from seeing a spurious row
        // change.
        current.rows = ProductionOrderSearch.rowSignature(table)
        reportSearch(browser, result, query)
    }

    internal fun syncMounted(owner: UIPanelAPI) {
        if (ProductionOrderOwnership.externalOwner(owner) != null) {
            clear()
            return
        }
        if (RefitSettings.effectiveProductionPanelMode != PanelTakeoverMode.ENHANCED) return
        for (browser in mountedBrowsers()) {
            val current = mounted(browser) ?: continue
            val host = browser.getParent()
            // Skips browsers hosted by another owner, whose surface is detached, or whose native
            // table was replaced.
            if (host !== owner ||
                !current.surface.mounted(current.panel) ||
                ProductionOrderSourceTags.table(browser) !== current.table
            ) {
                continue
            }
            val tags = ProductionOrderSourceTags.findPanel(browser) as? TagDisplayAPI ?: continue
            val sources = ProductionOrderSourceTags.snapshot(browser, tags)
            // A null viewport counts as current, because only an explicit false from isCurrent
            // fails the `!= false` test.
            if (sources == current.sources &&
                current.tableViewport?.isCurrent() != false
            ) {
                syncSearch(browser, current)
                continue
            }
            rebuild(
                browser,
                current.table,
                tags,
                current.rect,
                if (sources != current.sources) "native_sources_changed"
                else "native_viewport_changed",
            )
        }
    }

    private val searchSyncGate =
        UiDiscoveryGate(100_000_000L)

    private fun syncSearch(browser: UIPanelAPI, current: Mounted) {
        // Throttled per panel, so row signatures are not recomputed on every sync.
        if (!searchSyncGate.allow(current.panel)) return
        val query = current.applied
        val rows = ProductionOrderSearch.rowSignature(current.table)
        if (rows == current.rows) return
        // Reapplies the last applied query rather than the editor text, so unsubmitted typing is
        // never applied.
        val result = ProductionOrderSearch.apply(browser, current.table, query, false)
        if (!result.success) {
            current.search.currentSearch = ""
            current.search.searchEditor.clear()
            current.applied = ""
            session(browser).query = ""
            ProductionOrderSearch.apply(browser, current.table, "", true)
        }
        current.rows = ProductionOrderSearch.rowSignature(current.table)
        reportSearch(browser, result, query)
    }

}
