/*
 * Keeps a filter sidebar mounted beside each of the three production-order browsers inside an
 * owner panel, rebuilding it only when the inputs it was built from change. Each call to update
 * takes every browser through discovery (table, tag panel, sources), then sizing (sidebar
 * viewport, width plan or free lane, layout), then one of three outcomes: reuse, reflow only, or
 * detach and reattach. Per-browser state lives in sessions, and failedAttempts holds back repeats
 * of a rejected attach. When a step fails, that browser's sidebar is detached, and a diagnostic is
 * logged only when session(browser).reportFailure accepts that step's signature.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.TagDisplayAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import calvavo.api.ui.UiVisibility
import calvavo.configuration.PanelTakeoverMode
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.NativeTableAdapter
import calvavo.game.ui.NativeTakeoverGate
import calvavo.game.ui.TakeoverRetryBoundary
import calvavo.game.ui.getChildrenCopy
import calvavo.game.ui.getWidth
import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry
import calvavo.localization.I18n
import calvavo.ui.layout.ConfiguredPanelLayout

object ProductionOrderUI {
    /**
     * Weakly keyed by browser panel, so an entry does not keep its browser alive. Besides holding
     * mounted state, the map is scanned while building overlayNodes so that sidebar panels are
     * never treated as overlays.
     */
    internal val sessions = WeakHashMap<UIPanelAPI, ProductionOrderSession<ProductionOrderSurface<Mounted>>>()
    /**
     * Cleared on every pass that reaches the per-browser loop, then refilled with the overlays
     * found covering a browser in that pass.
     */
    private val occlusionRetry = OcclusionRetry()
    /**
     * Gate keyed by browser: reject records an attempt key after a failed attach, permits is
     * checked before the next attempt, and remove or retainOwners forget entries.
     */
    private val failedAttempts = NativeTakeoverGate<UIPanelAPI>(
        TakeoverRetryBoundary.CONTRACT_CHANGE
    )

    // Compares by identity of the referenced object without keeping it alive.
    class WeakIdentity(value: Any) {
        private val ref = WeakReference(value)
        // Captured at construction so the hash stays stable after the referent is collected, which
        // keeps lookups in hashed collections consistent.
        private val hash = System.identityHashCode(value)

        override fun hashCode(): Int = hash

        // Two instances are equal only while both refer to the same live object. Once the referent
        // is collected, an instance equals only itself, so a stale attempt key can never match a
        // new one.
        override fun equals(other: Any?): Boolean =
            this === other || other is WeakIdentity && ref.get() != null &&
                ref.get() === other.ref.get()
    }

    fun update(owner: UIPanelAPI?) {
        // A null owner means there is nothing to decorate, so every mounted sidebar is removed.
        if (owner == null) {
            clear()
            return
        }
        // When another owner has claimed this panel, this feature withdraws entirely.
        if (ProductionOrderOwnership.externalOwner(owner) != null) {
            clear()
            return
        }
        // Outside ENHANCED mode the method returns without clearing, so existing sidebars are left
        // untouched.
        if (RefitSettings.effectiveProductionPanelMode != PanelTakeoverMode.ENHANCED) return
        val browsers = ProductionOrderSourceTags.browsers(owner)
        // Any count other than exactly three browsers clears all state rather than mounting
        // partially.
        if (browsers.size != 3) {
            clear()
            return
        }
        occlusionRetry.clear()
        val metrics = runtimeMetrics()
        // Sidebars whose browser is no longer among the current three are detached first, and the
        // gate then drops entries for those browsers.
        mountedBrowsers().filter { it !in browsers }.forEach { detach(it) }
        failedAttempts.retainOwners(browsers)
        for (browser in browsers) {
            val surface = attachment(browser)
            // A retiring surface has to be detached successfully before it can be rebuilt. If
            // detach returns false, the browser is skipped until a later call.
            if (surface?.retiring == true && !detach(browser)) continue
            // Children are copied before anything is mutated; they become the occluder candidates
            // later.
            val children = getChildrenCopy(browser)
            val table = ProductionOrderSourceTags.table(browser)
            val tags = ProductionOrderSourceTags.findPanel(browser)
            // With the table or tag panel gone, the browser's failure record is also removed, so a
            // fresh attempt is allowed once both reappear.
            if (table == null || tags == null) {
                detach(browser)
                failedAttempts.remove(browser)
                continue
            }
            // Unlike the case above, a tag panel of the wrong type keeps its failure record.
            val tagDisplay = tags as? TagDisplayAPI ?: run {
                detach(browser)
                continue
            }
            val sources = ProductionOrderSourceTags.snapshot(browser, tagDisplay)
            // The previous mount, if any, is used below to decide between reuse, reflow and
            // rebuild.
            val old = mounted(browser)
            val surfaceHost = ProductionOrderSidebarHost.resolve(owner, browser)
            val sidebarViewport = ProductionOrderLayout.sidebarViewport(
                bounds(browser), bounds(surfaceHost.host), metrics.padding
            ) ?: run {
                // Includes both rects and the padding, so a change in any of them yields a new
                // signature.
                val signature = "host_budget:${bounds(browser)}:${bounds(surfaceHost.host)}:${metrics.padding}"
                if (session(browser).reportFailure(signature)) {
                    val context = RFDebugLog.lifecycle(browser, "production-ui")
                    RFDebugLog.diagnostic(
                        feature = "production_order_ui",
                        panel = "production",
                        lifecycle = context,
                        target = "sidebar",
                        phase = "measure",
                        status = "fallback",
                        reason = "sidebar_host_budget_unavailable",
                        fields = mapOf(
                            "browserRect" to bounds(browser).toString(),
                            "hostRect" to bounds(surfaceHost.host).toString()
                        )
                    )
                }
                detach(browser)
                continue
            }
            val tagDirectChild = NativePanelTree.directChildContaining(browser, tags)
            // Only computed when the sources expose native groups. Table size prefers the values
            // recorded in old.tableViewport.before and old.tableWidth.before over the live bounds,
            // so a table already adjusted by a previous mount is measured from the recorded
            // values.
            val widthPlan = if (sources.nativeGroups) this.widthPlan(
                browserBounds = bounds(browser),
                tableBounds = old?.tableViewport?.before ?: bounds(table).copy(
                    width = old?.tableWidth?.before ?: getWidth(table)
                ),
                columnCount = NativeTableAdapter.columns(table).size,
                groups = ProductionOrderFilters.displayGroups(browser, sources.groups),
                metrics = metrics,
                sidebarViewport = sidebarViewport
            ) else null
            // Any exception here is treated as having no priority nodes.
            val occludingAreas = runCatching {
                ProductionOrderTableViewport.hiddenPriorityNodes(browser)
            }.getOrDefault(emptyList())
            // Only a lifted host can carry overlays. They are the host's children that are neither
            // one of the browsers nor a sidebar panel from any session.
            val overlayNodes = if (surfaceHost.lifted) {
                getChildrenCopy(surfaceHost.host).filter { node ->
                    browsers.none { it === node } &&
                        sessions.values.none { session ->
                            session.attachment()?.panel === node
                        }
                }
            } else emptyList()
            val coveringOverlays = overlayNodes.filter { node ->
                ProductionOrderLayout.coversBrowser(bounds(browser), bounds(node))
            }
            // A browser covered by an overlay is detached, and the covering nodes are handed to
            // occlusionRetry along with the owner.
            if (coveringOverlays.isNotEmpty()) {
                occlusionRetry.remember(owner, coveringOverlays)
                val signature = "occluded:${coveringOverlays.map(::bounds)}"
                if (session(browser).reportFailure(signature)) {
                    val context = RFDebugLog.lifecycle(browser, "production-ui")
                    RFDebugLog.diagnostic(
                        feature = "production_order_ui",
                        panel = "production",
                        lifecycle = context,
                        target = "sidebar",
                        phase = "measure",
                        status = "skipped",
                        reason = "native_surface_occluded",
                        fields = mapOf(
                            "browser" to browser.javaClass.simpleName,
                            "retryBoundary" to "COVER_REMOVED",
                            "browserRect" to bounds(browser).toString(),
                            "covers" to coveringOverlays.map {
                                mapOf("class" to it.javaClass.name, "rect" to bounds(it).toString())
                            }
                        )
                    )
                }
                detach(browser)
                continue
            }
            // Without a width plan, every child except the old sidebar blocks placement. With a
            // plan, the table, the tag panel's direct child and the hidden priority nodes are
            // excluded as well. Overlay bounds are always added.
            val occluders = children.filter { node ->
                node !== old?.panel &&
                    (widthPlan == null || (
                        node !== table &&
                            node !== tagDirectChild &&
                            occludingAreas.none { it === node }))
            }.map(::bounds) + overlayNodes.map(::bounds)
            // With a width plan, the planned sidebar is used only if it clears every occluder; if
            // it does not, target is null and no free lane is tried. Without a plan, the free lane
            // inside sidebarViewport is searched using the groups' minimum width.
            val target = widthPlan?.sidebar?.takeIf { sidebar ->
                RectGeometry.clearOf(sidebar, occluders)
            } ?: if (widthPlan == null) ProductionOrderLayout.freeLane(
                sidebarViewport,
                bounds(table),
                occluders,
                metrics,
                sidebarMinimum(ProductionOrderFilters.displayGroups(browser, sources.groups), metrics)
            ) else null
            if (target == null) {
                val signature = "lane:${bounds(browser)}:${bounds(table)}:$occluders"
                if (session(browser).reportFailure(signature)) {
                    val context = RFDebugLog.lifecycle(browser, "production-ui")
                    RFDebugLog.diagnostic(
                        feature = "production_order_ui",
                        panel = "production",
                        lifecycle = context,
                        target = "sidebar",
                        phase = "measure",
                        status = "fallback",
                        reason = "native_lane_unavailable",
                        fields = mapOf(
                            "browser" to browser.javaClass.simpleName,
                            "browserRect" to bounds(browser).toString(),
                            "tableRect" to bounds(table).toString(),
                            "sidebarViewport" to sidebarViewport.toString(),
                            "nativeGroups" to sources.nativeGroups,
                            "widthPlanAvailable" to (widthPlan != null),
                            "plannedSidebar" to widthPlan?.sidebar?.toString(),
                            "minimumWidth" to sidebarMinimum(
                                ProductionOrderFilters.displayGroups(browser, sources.groups), metrics
                            ),
                            "blockers" to occluders.map { it.toString() }
                        )
                    )
                }
                detach(browser)
                continue
            }
            // Filled by the callback passed to runtimeLayout, so the diagnostic below can report
            // why the layout failed.
            var failure: ConfiguredPanelLayout.Failure? = null
            val layout = runtimeLayout(
                target.width,
                target.height,
                ProductionOrderFilters.displayGroups(browser, sources.groups),
                metrics
            ) { failure = it } ?: run {
                val signature = "budget:${target.width}:${target.height}:$metrics"
                if (session(browser).reportFailure(signature)) {
                    val context = RFDebugLog.lifecycle(browser, "production-ui")
                    val reported = failure
                    RFDebugLog.diagnostic(
                        feature = "production_order_ui",
                        panel = "production",
                        lifecycle = context,
                        target = "sidebar",
                        phase = "measure",
                        status = "fallback",
                        reason = "minimum_budget_unavailable",
                        fields = mapOf(
                            "width" to target.width,
                            "height" to target.height,
                            "nodeId" to reported?.nodeId,
                            "stage" to reported?.stage,
                            "available" to reported?.available?.toString(),
                            "layoutReason" to reported?.reason
                        )
                    )
                }
                detach(browser)
                continue
            }
            // Locale and color style are part of the render inputs, so changing either one forces
            // a rebuild.
            val renderKey = I18n.locale to RefitSettings.colorStyle
            // Nothing relevant changed: same host, panel still mounted, same table, rect, sources,
            // layout and render key, and a viewport that is null or current. Only the search state
            // is resynced.
            if (
                old != null &&
                    old.surface.host === surfaceHost.host &&
                    old.surface.mounted(old.panel) &&
                    old.table === table &&
                    old.rect == target &&
                    old.sources == sources &&
                    old.layout == layout &&
                    old.renderKey == renderKey &&
                    old.tableViewport?.isCurrent() != false
            ) {
                syncSearch(browser, old)
                continue
            }
            // Same preference for the recorded table size as in the width plan.
            val tableBounds = old?.tableViewport?.before ?: bounds(table)
            // Panels are wrapped in WeakIdentity so the key compares them by identity without
            // holding them. The target is copied so later changes to target cannot alter the
            // stored key.
            val attemptKey = listOf(
                WeakIdentity(table),
                WeakIdentity(tags),
                WeakIdentity(surfaceHost.host),
                bounds(browser), tableBounds, target.copy(), sources,
                layout, I18n.locale, RefitSettings.colorStyle
            )
            // If this browser's attempt key was rejected earlier, the gate can skip the browser
            // here without detaching its current sidebar.
            if (!failedAttempts.permits(browser, attemptKey)) continue
            // True only when the fixed groups match once every visibility is normalized to VISIBLE
            // but differ in their actual visibilities, for example when a single group flips to
            // hidden. This path requires isCurrent() to be exactly true, which is stricter than
            // the reuse check.
            val visibilityOnly = old != null &&
                old.surface.host === surfaceHost.host &&
                old.surface.mounted(old.panel) &&
                old.table === table &&
                old.sources == sources &&
                old.renderKey == renderKey &&
                old.tableViewport?.isCurrent() == true &&
                old.layout.metrics == layout.metrics &&
                old.layout.fixed.map { it.group.copy(visibility = UiVisibility.VISIBLE) } ==
                layout.fixed.map { it.group.copy(visibility = UiVisibility.VISIBLE) } &&
                old.layout.fixed.map { it.group.visibility } !=
                layout.fixed.map { it.group.visibility }
            if (visibilityOnly) {
                runCatching {
                    // A changed rect cannot be handled by a reflow. The check throws, and the
                    // onFailure branch below then rejects the attempt key.
                    check(old.rect == target) {
                        "production_visibility_host_resize_unavailable"
                    }
                    // The new layout is stored only when reflow reports success; otherwise old
                    // keeps its previous layout.
                    if (old.reflow(layout)) {
                        old.layout = layout
                        syncSearch(browser, old)
                    }
                }.onFailure { error ->
                    failedAttempts.reject(browser, attemptKey)
                    val context = RFDebugLog.lifecycle(browser, "production-ui")
                    RFDebugLog.diagnostic(
                        feature = "production_order_ui",
                        panel = "production",
                        lifecycle = context,
                        target = "sidebar",
                        phase = "visibility_update",
                        status = "failure",
                        reason = "reflow_failed",
                        fields = mapOf(
                            "retryBoundary" to failedAttempts.boundary.name,
                            "errorType" to error.javaClass.name,
                            "rootIdentity" to old.page.tree.identity(),
                            "state" to old.page.tree.state().name
                        )
                    )
                }
                continue
            }
            reportRebuild(browser, if (old == null) "initial_attach" else "discovery_contract_changed")
            // The previous sidebar must detach successfully before a new one is attached; if it
            // does not, the browser waits for the next call.
            if (!detach(browser, false)) continue
            runCatching {
                val attachOperation = if (old == null) {
                    UiPerformance.Operation.ORDER_INITIAL_ATTACH
                } else {
                    UiPerformance.Operation.ORDER_REATTACH
                }
                // Attach time is recorded under separate operations for the first mount and for
                // remounts.
                UiPerformance.measure(browser, "production", attachOperation) {
                    attachAction(
                        browser,
                        table,
                        tags,
                        target,
                        sources,
                        layout,
                        widthPlan,
                        surfaceHost
                    )
                }
            }.onSuccess {
                // A successful attach clears the session's last reported failure and the gate
                // entry, so later failures are reported and retried afresh.
                sessions[browser]?.reportedFailure = null
                failedAttempts.remove(browser)
            }.onFailure {
                failedAttempts.reject(browser, attemptKey)
                val context = RFDebugLog.lifecycle(browser, "production-ui")
                RFDebugLog.diagnostic(
                    feature = "production_order_ui",
                    panel = "production",
                    lifecycle = context,
                    target = "sidebar",
                    phase = "attach",
                    status = "failure",
                    reason = "attach_exception",
                    fields = mapOf(
                        "retryBoundary" to failedAttempts.boundary.name,
                        "errorType" to it.javaClass.name,
                        "message" to it.message
                    )
                )
                // Error class and message together form the signature, so a different error can be
                // logged again.
                val signature = "${it.javaClass.name}${it.message}"
                if (session(browser).reportFailure(signature)) {
                    RFDebugLog.error("Production sidebar attach failed", it)
                }
            }
        }
    }

}
