/*
 * Keeps per-browser production order sessions and decides whether the source sidebar of an
 * enhanced production panel can be updated without rebuilding the surface. refreshSourceContent
 * first checks that the mounted surface still matches the browser's live table, tag panel, locale
 * and colour style, viewport and layout. It then either syncs the selection into the existing
 * source tree or builds replacement content and closes the old one. The canRetain and canSync
 * predicates are the pure gate checks it uses. A false result means the sidebar was not updated
 * through this path.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.TagDisplayAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.WeakHashMap
import kotlin.jvm.internal.Ref
import calvavo.configuration.PanelTakeoverMode
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.getChildrenCopy
import calvavo.game.ui.getParent
import calvavo.localization.I18n
import calvavo.search.SourceScrollPositions
import calvavo.sources.HullModSourceView

object ProductionOrderUI {
    /**
     * Sessions are weakly keyed by browser panel, so an entry does not keep a discarded panel
     * alive; this code reads only each session's browse state from it.
     */
    private val sessions = WeakHashMap<UIPanelAPI, ProductionOrderSession<ProductionOrderSurface<Mounted>>>()

    /** True when the old snapshot came from native groups without failure and only the selection differs. */
    internal fun canRetainSourceSidebar(
        before: ProductionOrderSourceTags.Snapshot,
        after: ProductionOrderSourceTags.Snapshot,
    ): Boolean = before.nativeGroups &&
        before.failureReason == null &&
        before.copy(selected = after.selected) == after

    /**
     * Selection can be synced in place only for filter or clear triggers, with an unchanged view and query,
     * while the old tree is still attached to its host.
     */
    internal fun canSyncSourceContent(
        reason: String,
        beforeView: HullModSourceView,
        afterView: HullModSourceView,
        beforeQuery: String,
        afterQuery: String,
        attached: Boolean,
    ): Boolean = reason in setOf("source_filter", "mod_filter", "source_clear") &&
        beforeView === afterView &&
        beforeQuery == afterQuery &&
        attached

    /**
     * Returns true only after the sidebar content was synced or replaced. The refreshItems flag
     * re-applies the current search first, and itemsAlreadyFiltered means the caller already did
     * so.
     */
    private fun refreshSourceContent(
        browser: UIPanelAPI,
        table: UIPanelAPI,
        tags: TagDisplayAPI,
        reason: String,
        refreshItems: Boolean = false,
        itemsAlreadyFiltered: Boolean = false,
    ): Boolean {
        // Every other panel mode is left alone.
        if (RefitSettings.effectiveProductionPanelMode != PanelTakeoverMode.ENHANCED) return false
        val current = mounted(browser) ?: return false
        // Any drift between the cached mount and the live browser blocks patching: an unmounted
        // surface, a different table or tag instance, a changed locale or colour style, or a stale
        // viewport.
        if (!current.surface.mounted(current.panel) ||
            current.table !== table ||
            current.tags !== tags ||
            ProductionOrderSourceTags.table(browser) !== table ||
            ProductionOrderSourceTags.findPanel(browser) !== tags ||
            current.renderKey != (I18n.locale to RefitSettings.colorStyle) ||
            current.tableViewport?.isCurrent() != true
        ) return false
        val snapshot = ProductionOrderSourceTags.snapshot(browser, tags)
        // The layout is recomputed from the current rect and display groups. If it differs, the
        // sidebar geometry would change, so an in-place update is refused.
        if (!canRetainSourceSidebar(current.sources, snapshot) ||
            current.layout !=
            runtimeLayout(
                current.rect.width,
                current.rect.height,
                ProductionOrderFilters.displayGroups(browser, snapshot.groups),
                runtimeMetrics(),
            )
        ) return false
        // Without an item refresh, the snapshot and rows must match exactly. For example, a
        // selection-only change with refreshItems=false fails here even though
        // canRetainSourceSidebar accepted it.
        if (refreshItems || itemsAlreadyFiltered) {
            if (!itemsAlreadyFiltered &&
                !ProductionOrderSearch.apply(browser, table, current.applied, false).success
            ) return false
        } else if (snapshot != current.sources ||
            ProductionOrderSearch.rowSignature(table) != current.rows
        ) {
            return false
        }
        // Checked again because applying the search may have moved the viewport, changed the tags
        // or unmounted the surface.
        if (current.tableViewport?.isCurrent() != true ||
            ProductionOrderSourceTags.snapshot(browser, tags) != snapshot ||
            !current.surface.mounted(current.panel)
        ) return false
        val browse = sessions[browser]?.browse ?: return false
        val old = current.sourceContent
        val siblings = current.panel.getChildrenCopy()
        val hosts = current.sourceChrome.hosts
        // Children after the page root draw above it. The index is needed later to restore that
        // stacking.
        val regionIndex = siblings.indexOfFirst { it === current.page.root }
        // The old tree and summary must still sit in their hosts; otherwise neither sync nor
        // replacement can target them.
        if (regionIndex < 0 ||
            !NativePanelTree.isMountedUnder(current.panel, current.sourceChrome.root) ||
            hosts.tree.getChildrenCopy().none { it === old.tree } ||
            hosts.summary.getChildrenCopy().none { it === old.summary }
        ) return false
        // A missing or non-String stored query counts as "", so it matches an empty browse query.
        if (canSyncSourceContent(
                reason = reason,
                beforeView = old.view,
                afterView = browse.view,
                beforeQuery = old.diagnostics["sourceSearch"] as? String ?: "",
                afterQuery = browse.query,
                attached = old.tree.getParent() === hosts.tree,
            )
        ) {
            runCatching {
                // Measures the selection sync, attaching the fields from old.selectionFields() to
                // the timing record.
                val selectionFields = UiPerformance.measure(
                    browser, "production", UiPerformance.Operation.ORDER_SOURCE_SELECTION,
                    { old.selectionFields() },
                ) {
                    old.syncSelection(snapshot, browser)
                }
                val visualGroupsUpdated = current.syncSelectionGroups(snapshot)
                // The stored snapshot and row signature become the baseline that later calls
                // compare against.
                current.sources = snapshot
                current.rows = ProductionOrderSearch.rowSignature(table)
                RFDebugLog.diagnostic(
                    "production_order_ui", "production", RFDebugLog.lifecycle(browser, "production-ui"),
                    "sidebar", "source_update", "success",
                    fields = old.diagnostics + selectionFields + mapOf(
                        "trigger" to reason,
                        "itemRefresh" to (refreshItems || itemsAlreadyFiltered),
                        "contentReused" to true,
                        "visualGroupsUpdated" to visualGroupsUpdated,
                        "sourceScrollOffset" to old.scroll.scroller?.yOffset,
                    ),
                )
            }.onFailure {
                RFDebugLog.error("Production source selection sync failed", it)
                RFDebugLog.diagnostic(
                    "production_order_ui", "production", RFDebugLog.lifecycle(browser, "production-ui"),
                    "sidebar", "source_update", "fallback",
                    "source_visual_sync_failed", mapOf("trigger" to reason),
                )
                return false
            }
            return true
        }
        // The old view's scroll offset is saved before rebuilding, so the new content can pick it
        // up from the shared positions.
        val positions: SourceScrollPositions = browse.scroll
        positions.save(old.view, old.scroll.scroller?.yOffset)
        val higher = siblings.drop(regionIndex + 1)
        // Holds the new content outside the lambda so the failure handler can close it if it was
        // built but a later step threw.
        val replacement = Ref.ObjectRef<ProductionOrderSourceView.Content?>()
        runCatching {
            UiPerformance.measure(browser, "production", UiPerformance.Operation.SOURCE_TREE_REBUILD) {
                val next = ProductionOrderSourceView.content(browser, hosts, snapshot, browse, current.layout)
                replacement.element = next
                // Components that sat above the page region stay on top of the new content.
                higher.forEach { current.panel.bringComponentToTop(it) }
                // The old content is closed only after the replacement exists, so a failure while
                // building leaves the old content open.
                old.cleanup.close()
                current.sourceContent = next
                current.sources = snapshot
                current.rows = ProductionOrderSearch.rowSignature(table)
                RFDebugLog.diagnostic(
                    "production_order_ui", "production", RFDebugLog.lifecycle(browser, "production-ui"),
                    "sidebar", "source_update", "success",
                    fields = next.diagnostics + mapOf(
                        "trigger" to reason,
                        "itemRefresh" to (refreshItems || itemsAlreadyFiltered),
                        "contentReused" to false,
                    ),
                )
            }
        }.onFailure { error ->
            replacement.element?.let { next ->
                try {
                    next.cleanup.close()
                } catch (close: Throwable) {
                    // The close error is recorded as suppressed unless it is the same throwable as
                    // the original error.
                    if (close !== error) error.addSuppressed(close)
                }
            }
            RFDebugLog.error("Production source content update failed", error)
            RFDebugLog.diagnostic(
                "production_order_ui", "production", RFDebugLog.lifecycle(browser, "production-ui"),
                "sidebar", "source_update", "fallback",
                "source_replace_failed", mapOf("trigger" to reason),
            )
            return false
        }
        return true
    }

    /**
     * Like [canRetainSourceSidebar], but selections of size/type tags that no design group shares
     * are ignored when comparing the two snapshots.
     */
    internal fun canRetainFixedSidebar(
        before: ProductionOrderSourceTags.Snapshot,
        after: ProductionOrderSourceTags.Snapshot,
    ): Boolean {
        // The sidebar can be kept only if everything except the selection already matches.
        if (!canRetainSourceSidebar(before, after)) return false
        val sizeTypeIds = before.groups
            .filter { it.role == ProductionOrderSourceTags.Role.SIZE || it.role == ProductionOrderSourceTags.Role.TYPE }
            .flatMap(ProductionOrderSourceTags.Group::entries)
            .mapTo(mutableSetOf()) { it.id }
        val designIds = before.groups
            .filter { it.role == ProductionOrderSourceTags.Role.DESIGN }
            .flatMap(ProductionOrderSourceTags.Group::entries)
            .mapTo(mutableSetOf()) { it.id }
        // Size and type tags that no design group shares are fixed, so selecting them never
        // changes the sidebar. For example, size/type ids {S, M} and design ids {M} give fixed
        // {S}, so selections {S, X} and {X} compare equal.
        val fixedIds = sizeTypeIds - designIds
        return before.selected.filterNotTo(mutableSetOf()) { it in fixedIds } ==
            after.selected.filterNotTo(mutableSetOf()) { it in fixedIds }
    }
}
