/*
 * Keeps the enhanced production-order sidebar attached to each production browser panel, and on
 * each trigger chooses between an in-place refresh and a full detach-and-reattach. Per-browser
 * session records live in a weak map keyed by the browser panel. The mounted surface reached
 * through mounted and attachment holds the table, tag panel, source snapshot and layout that later
 * checks compare against. A rebuild first tries refreshSourceContent; only if that fails does it
 * measure a new layout, detach the old surface and attach a new one, passing the previous mount
 * along. A release may be partial, in which case the session keeps the owner so retryCleanup can
 * finish it later.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.TagDisplayAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.WeakHashMap
import calvavo.api.ui.UiUpdateStatus
import calvavo.configuration.PanelTakeoverMode
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.NativeTakeoverGate
import calvavo.game.ui.TakeoverRetryBoundary
import calvavo.game.ui.getBottom
import calvavo.game.ui.getHeight
import calvavo.game.ui.getLeft
import calvavo.game.ui.getWidth
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.PickerSlot

object ProductionOrderUI {
    /**
     * Entries drop out once a browser panel is no longer strongly reachable. They are also removed
     * explicitly when a session marked closing finishes its release.
     */
    private val sessions =
        WeakHashMap<UIPanelAPI, ProductionOrderSession<ProductionOrderSurface<Mounted>>>()
    private val occlusionRetry = OcclusionRetry()
    private val failedAttempts =
        NativeTakeoverGate<UIPanelAPI>(TakeoverRetryBoundary.CONTRACT_CHANGE)

    /**
     * Returns true only when the existing sidebar can stay as it is and just needs its selection
     * visuals synced. Any mismatch returns false before current.sources or the row signature is
     * touched, so a failed attempt leaves the mount unchanged.
     */
    private fun refreshFixedSelection(
        browser: UIPanelAPI,
        table: UIPanelAPI,
        tags: TagDisplayAPI,
        alreadyFiltered: Boolean
    ): Boolean {
        val current = mounted(browser) ?: return false
        // The mount must still be live, bound to this exact table and tag panel, and the table the
        // source tags resolve to must be the same instance. Reference equality is used, so an
        // equal but replaced panel counts as a change.
        if (!current.surface.mounted(current.panel) || current.table !== table ||
            current.tags !== tags || ProductionOrderSourceTags.table(browser) !== table ||
            current.tableViewport?.isCurrent() != true
        ) return false
        val sources = ProductionOrderSourceTags.snapshot(browser, tags)
        // If the new source snapshot can't keep the fixed sidebar, in-place update is abandoned.
        if (!canRetainFixedSidebar(current.sources, sources)) return false
        val groups = ProductionOrderFilters.displayGroups(browser, sources.groups)
        val plan = runtimeLayout(current.rect.width, current.rect.height, groups, runtimeMetrics())
        // Any difference in the layout plan recomputed for the current rect means the fixed region
        // would need different geometry, so a plain selection sync is not enough.
        if (plan != current.layout) return false
        // When the caller has already filtered the table, re-applying the search is skipped.
        if (!alreadyFiltered &&
            !ProductionOrderSearch.apply(browser, table, current.applied, false).success
        ) {
            return false
        }
        // Applying the search can disturb the viewport or tag state, so both are checked again.
        // The sync below runs only against the snapshot taken above.
        if (current.tableViewport?.isCurrent() != true ||
            ProductionOrderSourceTags.snapshot(browser, tags) != sources
        ) return false
        // An exception from the visual sync is logged by class name only and turned into a false
        // result rather than propagated.
        val update = runCatching { current.syncSelectionGroups(sources) }
        val sync = update.getOrElse { error ->
            RFDebugLog.diagnostic(
                "production_order_ui", "production",
                RFDebugLog.lifecycle(browser, "production-ui"), "sidebar",
                "selection_update", "fallback", "visual_sync_failed",
                mapOf("error" to error::class.java.simpleName)
            )
            return false
        }
        // Sources and row signature are committed only after the sync succeeds, so the next
        // comparison starts from what is actually shown.
        current.sources = sources
        current.setRows(ProductionOrderSearch.rowSignature(table))
        RFDebugLog.diagnostic(
            "production_order_ui", "production",
            RFDebugLog.lifecycle(browser, "production-ui"), "sidebar",
            "selection_update", "success",
            fields = mapOf(
                "browser" to browser::class.java.simpleName,
                "alreadyFiltered" to alreadyFiltered,
                "visualGroupsUpdated" to sync
            )
        )
        return true
    }


    private fun reportRebuild(
        browser: UIPanelAPI,
        reason: String
    ) {
        RFDebugLog.diagnostic(
            "production_order_ui", "production",
            RFDebugLog.lifecycle(browser, "production-ui"), "sidebar",
            "rebuild_request", "success",
            fields = mapOf("trigger" to reason,
                         "browser" to browser::class.java.simpleName)
        )
    }

    private fun rebuild(
        browser: UIPanelAPI,
        table: UIPanelAPI,
        tags: TagDisplayAPI,
        place: LayoutRect,
        reason: String = "filter_or_tree_command"
    ) {
        // Source browsing triggers only refresh the source content, not the fixed filters.
        val lightweight = reason in setOf(
            "source_search", "source_expand", "source_view"
        )
        // Lightweight source triggers pass false as the last argument. If the source content
        // refresh succeeds, a full rebuild is avoided entirely.
        if (refreshSourceContent(browser, table, tags, reason, !lightweight)) {
            val current = mounted(browser) ?: return
            // The fixed-filter slot is refreshed only for non-lightweight triggers, and only when
            // the layout actually has fixed rows. A status other than APPLIED is logged together
            // with the tree state but does not force a rebuild.
            if (!lightweight && current.layout.fixed.isNotEmpty()) {
                val update = current.page.updateContent(
                    PickerSlot.ORDER_FIXED_FILTERS
                )
                if (update != UiUpdateStatus.APPLIED) {
                    RFDebugLog.diagnostic(
                        "production_order_ui", "production",
                        RFDebugLog.lifecycle(browser, "production-ui"),
                        "fixed_region", "update", "failure", "fixed_content_update_failed",
                        mapOf(
                            "status" to update.name,
                            "treeState" to current.page.tree.state().name
                        )
                    )
                }
            }
            return
        }
        // Only a failed content refresh reaches the measured full rebuild.
        reportRebuild(browser, reason)
        UiPerformance.measure(
            browser, "production",
            UiPerformance.Operation.SIDEBAR_REBUILD,
            { mapOf("table" to table::class.java.simpleName) }
        ) { rebuildImpl(browser, table, tags, place) }
    }

    private fun rebuildImpl(
        browser: UIPanelAPI,
        table: UIPanelAPI,
        tags: TagDisplayAPI,
        place: LayoutRect
    ) {
        // Does nothing unless the production panel mode is ENHANCED and an existing mount still
        // matches this table and the current tag panel.
        if (RefitSettings.effectiveProductionPanelMode != PanelTakeoverMode.ENHANCED) return
        val old = mounted(browser) ?: return
        if (!old.surface.mounted(old.panel) || old.table !== table ||
            ProductionOrderSourceTags.findPanel(browser) !== tags
        ) return
        val sources = ProductionOrderSourceTags.snapshot(browser, tags)
        val layout = UiPerformance.measure(
            browser, "production",
            UiPerformance.Operation.ORDER_MEASURE
        ) {
            runtimeLayout(
                place.width, place.height,
                ProductionOrderFilters.displayGroups(browser, sources.groups), runtimeMetrics()
            )
        } ?: return
        // The old surface must be fully released before attaching. A partial release returns here
        // and leaves the pending cleanup to retryCleanup.
        if (!UiPerformance.measure(
                browser, "production",
                UiPerformance.Operation.ORDER_RESTORE
            ) { detach(browser) }
        ) return
        // Attach failures are logged and swallowed, so a bad reattach never escapes to the caller.
        runCatching {
            UiPerformance.measure(
                browser, "production",
                UiPerformance.Operation.ORDER_REATTACH
            ) { attach(browser, table, tags, place, sources, layout, old) }
        }.onFailure { error ->
            RFDebugLog.error("Production sidebar rebuild failed", error)
        }
    }

    /**
     * Returns whether the surface was fully released. With no attachment, any session record is
     * detached and the result is true.
     */
    private fun detach(browser: UIPanelAPI, reportSummary: Boolean = true): Boolean {
        val owner = attachment(browser) ?: run {
            val record = sessions[browser]
            if (record != null) record.detach()
            return true
        }
        // An owner with no content only needs its surface released; no scroll or focus state
        // exists to save.
        val attached = owner.content ?: return releaseSurface(browser, owner).complete
        if (reportSummary) UiPerformance.flush(browser, "production")
        val source = sessions[browser]?.browse?.editor
        // The source scroll offset is saved only while the panel is still mounted, so a dead view
        // is never read.
        if (attached.surface.mounted(attached.panel)) {
            sessions[browser]?.browse?.scroll?.save(
                attached.sourceContent.view, attached.sourceContent.scroll.scroller?.yOffset
            )
        }
        // Search focus is dropped on both the sidebar search and the browse editor before release,
        // so neither keeps keyboard focus after its surface goes away.
        attached.search.setSearchFocused(false)
        source?.setSearchFocused(false)
        val complete = releaseSurface(browser, owner).complete
        if (reportSummary && complete) {
            RFDebugLog.diagnostic(
                "production_order_ui", "production",
                RFDebugLog.lifecycle(browser, "production-ui"), "sidebar",
                "summary", "success"
            )
        }
        return complete
    }

    private fun releaseSurface(
        browser: UIPanelAPI,
        owner: ProductionOrderSurface<Mounted>
    ): ProductionOrderSurface.Release {
        val result = owner.release()
        // A complete release detaches the record and removes it only if it is closing. An
        // incomplete release keeps the owner in the session for a later retry.
        if (result.complete) {
            sessions[browser]?.let { record ->
                record.detach()
                if (record.closing) sessions.remove(browser)
            }
        } else {
            sessions[browser]?.retainCleanup(owner)
        }
        if (result.report) RFDebugLog.diagnostic(
            "production_order_ui", "production",
            RFDebugLog.lifecycle(browser, "production-ui"), "sidebar",
            "cleanup", if (result.failures.isEmpty()) "success" else "failure",
            if (result.failures.isEmpty()) "restore_target_expired" else "surface_release_failed",
            mapOf(
                "failedSteps" to result.failures.keys.toList(),
                "detached" to result.detached,
                "complete" to result.complete,
                "retryPending" to !result.complete,
                "expiredRestores" to result.expiredRestores.toList()
            )
        )
        return result
    }

    internal fun retryCleanup() {
        // Keys are copied first because detach can remove map entries during the loop. Only
        // attachments marked retiring are retried, and no summary is reported for them.
        sessions.keys.toList().mapNotNull { browser ->
            browser.takeIf { attachment(it)?.retiring == true }
        }.forEach { browser -> detach(browser, reportSummary = false) }
    }

    /**
     * Every session is asked to close before detaching, so releaseSurface removes completed ones.
     * Any remaining entries marked closing are then dropped outright.
     */
    private fun clear() {
        occlusionRetry.clear()
        ProductionOrderLayout.clearMeasurementCache()
        sessions.values.forEach { it.requestClose() }
        mountedBrowsers().forEach { detach(it, reportSummary = false) }
        sessions.entries.removeAll { it.value.closing }
        failedAttempts.clear()
        ProductionOrderFilters.clear()
        ProductionOrderModFilter.clear()
    }

    private fun reportSearch(
        browser: UIPanelAPI,
        result: ProductionOrderSearch.Result,
        query: String
    ) {
        RFDebugLog.diagnostic(
            "production_order_ui", "production",
            RFDebugLog.lifecycle(browser, "production-ui"), "sidebar",
            "search", if (result.success) "success" else "failure",
            result.reason, mapOf(
                "browser" to browser::class.java.simpleName,
                "query" to query, "before" to result.before,
                "after" to result.after
            )
        )
    }

    /**
     * Builds a rect from the component's left, bottom, width and height, in that order.
     */
    private fun bounds(component: UIComponentAPI): LayoutRect =
        LayoutRect(
            component.getLeft(), component.getBottom(),
            component.getWidth(), component.getHeight()
        )

}
