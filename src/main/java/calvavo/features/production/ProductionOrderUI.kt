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
import calvavo.ui.input.DetailInputOwnership
import com.fs.starfarer.api.ui.UIComponentAPI
import java.lang.ref.WeakReference
import calvavo.api.ui.UiVisibility
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.NativeTableAdapter
import calvavo.game.ui.getWidth
import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry
import calvavo.localization.I18n
import calvavo.ui.layout.ConfiguredPanelLayout
import com.fs.starfarer.api.Global
import calvavo.features.production.ProductionOrderSourceTags.Group
import calvavo.ui.layout.GameWindowLayout
import calvavo.ui.layout.LayoutSchemaRegistry
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.Typography
import calvavo.game.ui.getLeft
import calvavo.game.ui.getTop
import calvavo.sources.HullModSourceSelectionMode
import calvavo.ui.input.DeferredUiActions
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.LayoutConfigNodes
import calvavo.ui.layout.LayoutMetricValue
import kotlin.jvm.internal.Ref
import calvavo.search.SourceScrollPositions
import calvavo.sources.HullModSourceView
import calvavo.api.ui.UiUpdateStatus
import calvavo.game.ui.getBottom
import calvavo.game.ui.getHeight
import lunalib.lunaUI.elements.LunaElement
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.style.LunaTreeStyle
import calvavo.ui.style.UiColorStyle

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

    // One measured attach of the sidebar (MeasuredAttachAction).
    internal fun attachAction(
        browser: UIPanelAPI,
        table: UIPanelAPI,
        tags: UIPanelAPI,
        place: LayoutRect,
        sources: ProductionOrderSourceTags.Snapshot,
        layout: ProductionOrderLayoutPlan,
        widthPlan: ProductionOrderLayout.WidthPlan?,
        surface: ProductionOrderSidebarHost,
    ) = MeasuredAttachAction(browser, this, table, tags, place, sources, layout, widthPlan, surface)()

    // Widens the purchase popup around the production panel (PreparePopupAction).
    internal fun preparePurchasePopup(popup: UIPanelAPI, inner: UIPanelAPI, panel: UIPanelAPI) =
        PreparePopupAction(popup, inner, panel)()

    // True while a modal cover lies over one of the mounted sidebars.
    internal fun modalActive(): Boolean = mountedBrowsers().any { browser ->
        mounted(browser)?.let { DetailInputOwnership.blockedByModal(it.panel) } == true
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


    /*
     * Keeps a filter sidebar mounted beside each of the three production-order browsers inside an
     * owner panel, rebuilding it only when the inputs it was built from change. Each call to update
     * takes every browser through discovery (table, tag panel, sources), then sizing (sidebar
     * viewport, width plan or free lane, layout), then one of three outcomes: reuse, reflow only, or
     * detach and reattach. Per-browser state lives in sessions, and failedAttempts holds back repeats
     * of a rejected attach. When a step fails, that browser's sidebar is detached, and a diagnostic is
     * logged only when session(browser).reportFailure accepts that step's signature.
     */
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
                browser = bounds(browser),
                table = old?.tableViewport?.before ?: bounds(table).copy(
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


    /*
     * Builds a production panel plan from a width, height and source-tag groups by fetching the
     * "production" schema root and passing it to ProductionOrderLayout; the runtime path also caches
     * under a locale-and-font key and maps layout errors to panel failures.
     */

    /**
     * Scales metrics to the game window size resolved from global settings, unlike the fixed 1600
     * by 900 default in layout.
     */
    internal fun runtimeMetrics(): ResponsiveMetrics {
        val window = GameWindowLayout.resolve(Global.getSettings())
        return ResponsiveMetrics.forScreen(window.width, window.height)
    }

    /**
     * Measures without caching, so every call recomputes the plan.
     */
    internal fun layout(
        width: Float,
        height: Float,
        groups: List<Group>,
        metrics: ResponsiveMetrics = ResponsiveMetrics.forScreen(1600f, 900f)
    ): ProductionOrderLayoutPlan? {
        val root = LayoutSchemaRegistry.panel("production") ?: return null
        return ProductionOrderLayout.measure(root, width, height, groups, metrics)
    }

    internal fun runtimeLayout(
        width: Float,
        height: Float,
        groups: List<Group>,
        metrics: ResponsiveMetrics,
        onFailure: (ConfiguredPanelLayout.Failure) -> Unit = {}
    ): ProductionOrderLayoutPlan? {
        // With no registered schema this returns null before onFailure can run.
        val root = LayoutSchemaRegistry.panel("production") ?: return null
        // Cache key: the measured layout depends on locale and tree font.
        val contract = "${I18n.locale}:${Typography.font("tree")}"
        // Labels are measured in the tree font.
        return ProductionOrderLayout.cachedMeasure(root, width, height, groups, metrics, contract, onFailure) {
            Typography.measure(it, "tree")
        }
    }


    /*
     * Mounts the production order sidebar beside a browser panel's table and takes over the native
     * filter display. One attach call builds the layout plan, creates a root panel, mounts title,
     * search, source tree and fixed filter controls, then resizes the table's width and viewport and
     * hides the native tag buttons. Each change to the native table or tags is registered on a
     * ProductionOrderSurface owner with a restore action before or as it is applied. The finished
     * Mounted state is published to that owner, and later rebuilds go through the callbacks it holds.
     * If any step throws, the owner is released, the release failures are logged and the original
     * error is rethrown.
     */

    /**
     * Mounts the production order sidebar into the browser panel, wires its controls and source
     * tree, publishes its state and writes its diagnostics. If any step fails, everything mounted
     * so far is released again and the error is rethrown.
     */
    fun attach(
        browser: UIPanelAPI,
        table: UIPanelAPI,
        tags: TagDisplayAPI,
        place: LayoutRect,
        sources: ProductionOrderSourceTags.Snapshot,
        measuredLayout: ProductionOrderLayoutPlan?,
        horizontal: ProductionOrderLayout.WidthPlan?,
        surface: ProductionOrderSidebarHost
    ) {
        // A measured plan wins; otherwise one is computed from the place size and the browser's
        // display groups. If both are null, attach returns before anything is mounted or
        // registered, so there is nothing to roll back.
        var layoutPlan = measuredLayout ?: runtimeLayout(
            place.width,
            place.height,
            ProductionOrderFilters.displayGroups(browser, sources.groups),
            runtimeMetrics()
        ) ?: return
        // Set when the source tree height changes; a reflow clears it and then holds the plan it
        // applies here, so the source slot's geometry change resizes to that plan and the fixed
        // content is laid out with it.
        val pendingLayout = Ref.ObjectRef<ProductionOrderLayoutPlan?>()
        val fixedRect = layoutPlan.get(PickerSlot.ORDER_FIXED_FILTERS)
        val sourceRect = layoutPlan.source.tree
        val fixedColumns = layoutPlan.columns
        // The deferred actions are given a check that the browser is still inside the sidebar
        // host's panel tree.
        val actions = DeferredUiActions { NativePanelTree.contains(surface.host, browser) }
        val owner = ProductionOrderSurface<Mounted>(null, surface.host, actions)
        // The owner is stored weakly, so the session does not keep a detached sidebar alive.
        session(browser).mounted = WeakReference(owner)
        val input = session(browser).editor
        val designInput = session(browser).browse
        var widthTransaction: ProductionOrderTableWidth? = null
        var presentation: ProductionOrderSourceTags.PresentationLease? = null
        var verticalLayout: ProductionOrderTableViewport? = null
        try {
            // The root panel is exactly the size of place and uses the deferred actions as its
            // panel plugin.
            val root = owner.prepareRoot { Global.getSettings().createCustom(place.width, place.height, actions) }
            val mountedSidebar = ProductionOrderPageView.prepare(
                root,
                layoutPlan,
                { !owner.retiring },
                owner::retainSourceContent
            )
            // Command handling is limited to the search slot's surface, looked up each time rather
            // than captured once.
            actions.restrictCommands { mountedSidebar.get(PickerSlot.ORDER_SEARCH).isContentActive }
            var availableSources = sources
            val fixedState = ProductionOrderExtraFilters.state(browser)
            val visualGroups = LinkedHashMap<String, SelectionVisualGroup<Pair<Boolean, Boolean>>>()
            val visualSources = Ref.ObjectRef<ProductionOrderSourceTags.Snapshot>().also { it.element = sources }
            // Keeps availableSources and the visual groups in step with one snapshot and returns
            // the groups whose visuals changed (SyncSelectionGroupsAction).
            val sync: (ProductionOrderSourceTags.Snapshot) -> List<String> = { next ->
                availableSources = next
                SyncSelectionGroupsAction(visualSources, visualGroups)(next)
            }
            val titlePort = mountedSidebar.get(PickerSlot.ORDER_TITLE)
            ProductionOrderMainView.mountTitle(titlePort.surface, titlePort.budget)
            // Each frame advance first lets the edit state handle pending input and then resyncs
            // the host with the root.
            actions.beforeAdvance = {
                ProductionOrderEditState.beforeAdvance(browser, surface, root, input, designInput)
                surface.sync(root)
            }
            surface.sync(root)
            val modCandidates = UiPerformance.measure(browser, "production", UiPerformance.Operation.ORDER_CANDIDATE_SOURCES) {
                ProductionOrderSearch.modCandidates(browser)
            }
            // Replaced rather than merged, so mod sources from an earlier mount do not linger in
            // completion.
            input.knownModSources.clear()
            input.knownModSources.putAll(modCandidates.sources)
            // The search control is built before the real clear action exists. It is given a
            // lambda that reads this var when called, so it gets the assignment made further down
            // and is a no-op before that.
            var clearFixed: () -> Unit = {}
            val searchPort = mountedSidebar.get(PickerSlot.ORDER_SEARCH)
            val searchInput = UiPerformance.measure(browser, "production", UiPerformance.Operation.ORDER_SEARCH_CONTROL) {
                ProductionOrderSearch.input(
                    searchPort,
                    layoutPlan,
                    designInput,
                    browser,
                    input,
                    root,
                    owner,
                    { clearFixed() },
                    table
                )
            }
            // Ownership is handed to the search slot, which ties the search control and command
            // actions to that slot's lifetime.
            searchPort.ownContent("search", searchInput)
            searchPort.ownContent("commands", actions)
            // Empty when the snapshot has no native groups; otherwise only the DESIGN-role groups.
            val visibleGroups = sources.groups.filter { group: ProductionOrderSourceTags.Group ->
                sources.nativeGroups && group.role == ProductionOrderSourceTags.Role.DESIGN
            }
            val fixedHeight = fixedRect.height
            val viewportHeight = sourceRect.height
            val rowHeight = LayoutDefinitions.sourceTreeRowHeight
            // In exclusive mode a leftover mod filter is cleared when any visible design group is
            // only partly selected. For example, entries {a, b} with only {a} selected makes any()
            // true, so a non-empty mod filter is reset to the empty set.
            if (designInput.mode == HullModSourceSelectionMode.EXCLUSIVE) {
                val complete = visibleGroups.any { group: ProductionOrderSourceTags.Group -> !sources.selected.containsAll(group.entries.map { it.id }) }
                if (complete && ProductionOrderModFilter.get(browser).isNotEmpty()) {
                    ProductionOrderModFilter.set(browser, emptySet())
                }
            }
            // Clearing the panel filters and then rebuilding from live state keeps the sidebar in
            // step with the filters just reset.
            clearFixed = {
                ProductionOrderFilters.clearPanelFilters(browser, tags, input, designInput, table, place, actions, root, surface)
                surface.rebuildFromLiveState(root)
            }
            // The chrome's callbacks: input only while the page tree accepts it, view tabs bound
            // into the visual groups, commands guarded by the surface's ownership, a view switch
            // rebuilds the source content, and a source search is submitted as a source query.
            val sourceChrome = ProductionOrderSourceView.mountChrome(
                mountedSidebar.get(PickerSlot.ORDER_SOURCE).surface,
                layoutPlan,
                designInput,
                input,
                searchInput.resetAction,
                SourceChromeEnabledCheck(owner, mountedSidebar),
                TabSelectionBinder(visualGroups, fixedState),
                SubmitUiAction(actions, browser, root, surface, table, tags),
                SourceViewSelectionAction(designInput, browser, table, tags, place),
                SourceChromeSubmitAction(designInput, browser, table, tags, place, actions, root, surface),
                root,
                SourceChromeRetainRef(owner),
                SourceChromeVisibleCheck(owner, mountedSidebar),
                SourceChromeInputAdmission(owner, mountedSidebar),
            )
            mountedSidebar.get(PickerSlot.ORDER_SOURCE).ownContent("source-tree", sourceChrome.tree)
            mountedSidebar.get(PickerSlot.ORDER_SOURCE).ownContent("source-editor", sourceChrome.input)
            // Source rows submit through the surface's guarded commands: a mod row picks mods, a
            // design row commits its tag, clearing drops every source pick, and expanding a group
            // refreshes the source content.
            val sourceCommands = ProductionOrderSourceView.Commands(
                SubmitUiAction(actions, browser, root, surface, table, tags),
                { tree -> mounted(browser)?.sourceContent?.tree === tree },
                { ids, id, multi ->
                    attachApplyModSelection(
                        designInput, visibleGroups, browser, table, tags, place,
                        ProductionOrderModFilter.choose(ids, ProductionOrderModFilter.get(browser), ids.indexOf(id) + 1, multi, designInput.mode),
                    )
                },
                { entryId, groupId, multi -> commitTag(browser, root, table, tags, place, groupId, entryId, "source_filter", multi) },
                { attachApplyModSelection(designInput, visibleGroups, browser, table, tags, place, emptySet(), true) },
                { rebuild(browser, table, tags, place, "source_expand") },
            )
            // The same builder serves the first build, rebuilds after geometry changes and later
            // rebuilds through the Mounted state.
            val buildSource: (ProductionOrderSourceTags.Snapshot) -> ProductionOrderSourceView.Content = { snapshot ->
                ProductionOrderSourceView.buildContent(
                    browser, sourceChrome, designInput, snapshot, visibleGroups,
                    layoutPlan, modCandidates, sourceCommands, { !owner.retiring }, owner::retainSourceContent,
                ) {
                    // The source tree changed height: plan again and reflow after the current frame.
                    pendingLayout.element = runtimeLayout(place.width, place.height, ProductionOrderFilters.displayGroups(browser, snapshot.groups), runtimeMetrics())
                    actions.schedule {
                        ProductionOrderFilters.sync(browser, table, tags, place)
                        surface.sync(root)
                    }
                }
            }
            // The initial content is built from the snapshot attach was given, not from a fresh
            // one.
            val sourceContent = UiPerformance.measure(browser, "production", UiPerformance.Operation.SOURCE_TREE_REBUILD) {
                buildSource(sources)
            }
            UiPerformance.measure(browser, "production", UiPerformance.Operation.ORDER_SOURCE_MOUNT, { mapOf("sourceRows" to sourceContent.rowCount) }) {
                designInput.load(sourceChrome, sourceContent)
            }
            val wingRole = ProductionOrderFilters.selectedWingRole(browser)
            val wingCrew = ProductionOrderFilters.selectedWingCrew(browser)
            UiPerformance.measure(browser, "production", UiPerformance.Operation.ORDER_FIXED_CONTROLS) {
                // The fixed controls read the selection through the shared snapshot reference.
                ProductionOrderMainView.mountFixed(
                    mountedSidebar, layoutPlan, pendingLayout, fixedState, visualGroups, visualSources, actions,
                    browser, root, surface, table, tags, place, owner,
                )
            }
            // The query comes from the browser's existing session entry, or is empty when there is
            // none.
            val query = sessions[browser]?.query.orEmpty()
            // The width change is only prepared here. It is applied after its restore action is
            // registered.
            val width = horizontal?.let { ProductionOrderTableWidth.prepare(browser, table, tags, it.table.width) }
            widthTransaction = width
            // Only after this point is the root attached under the host, so earlier failures leave
            // the host untouched apart from what release undoes.
            NativePanelTree.mountOnce(surface.host, root)
            // Offsets are relative to the host's top-left corner. With place.x 100 and host left
            // 20, x is 80. With host top 700 and the place top at 100 + 500 = 600, y is 100.
            root.position.inTL(place.x - getLeft(surface.host), getTop(surface.host) - place.y - place.height)
            // Failures after the root is mounted are thrown so the catch block removes the mounted
            // sidebar again.
            if (!sources.nativeGroups) {
                error("native_groups_unavailable:${sources.failureReason}")
            }
            val bottom = ProductionOrderLayout.sourceBottom(place, layoutPlan.source.tree)
                ?: error("source_content_bottom_unavailable")
            val sourceTags = tags as? UIPanelAPI ?: error("native_tag_panel_unavailable")
            // Without a horizontal plan the viewport keeps the table's current width and left
            // edge.
            verticalLayout = ProductionOrderTableViewport.prepare(
                browser,
                table,
                sourceTags,
                root,
                bottom,
                horizontal?.table?.width ?: getWidth(table),
                horizontal?.table?.x ?: getLeft(table)
            )
            // The restore is registered before apply, and it only runs while the table is still in
            // the browser's tree.
            width?.let { lease ->
                owner.restoreOnRelease("width", { NativePanelTree.contains(browser, table) }, { lease.restore() })
                lease.apply()
            }
            // The earlier query is replayed into the native table. A failed takeover aborts the
            // whole attach.
            val searchResult = UiPerformance.measure(browser, "production", UiPerformance.Operation.ORDER_SEARCH_SYNC) {
                ProductionOrderSearch.sync(browser, table, query)
            }
            if (!searchResult.success) {
                error("filter_takeover_failed")
            }
            var observedPresentation: ProductionOrderSourceTags.PresentationLease? = null
            presentation = UiPerformance.measure(
                browser,
                "production",
                UiPerformance.Operation.ORDER_NATIVE_PRESENTATION,
                { ProductionOrderSourceTags.presentationDiagnostics(observedPresentation, sources) }
            ) {
                // The restore condition is always true, so the tag presentation is released even
                // when the table has left the tree.
                ProductionOrderSourceTags.present(browser, tags, sources, searchResult)?.also { acquired ->
                    observedPresentation = acquired
                    owner.restoreOnRelease("presentation", { true }, { acquired.restore() })
                }
            }
            // A null lease throws here with a named message, which sends attach into rollback.
            val lease = checkNotNull(presentation) { "native_presentation_not_acquired" }
            val viewport = verticalLayout ?: error("Required value was null.")
            // Registered before apply for the same reason as the width lease.
            owner.restoreOnRelease("viewport", { NativePanelTree.contains(browser, table) }, { viewport.restore() })
            UiPerformance.measure(browser, "production", UiPerformance.Operation.ORDER_VIEWPORT) {
                viewport.apply()
            }
            // When the source slot's geometry changes during a reflow, the chrome is resized to the
            // pending plan and the source content is rebuilt into it.
            mountedSidebar.get(PickerSlot.ORDER_SOURCE).geometryChange =
                ProductionOrderUIAttachReflow(pendingLayout, browser, designInput, sourceChrome, buildSource)
            // pendingLayout is cleared whatever the outcome. layoutPlan is replaced only when the
            // reflow reports success, so a failed reflow keeps the old plan in place.
            val reflow: (ProductionOrderLayoutPlan) -> Boolean = { next ->
                pendingLayout.element = null
                ProductionOrderLayout.reflow(browser, table, mountedSidebar, layoutPlan, next, pendingLayout).also {
                    if (it) {
                        layoutPlan = next
                    }
                }
            }
            // Bundles everything later rebuilds and release need: panels, leases, the row
            // signature of the filtered table, and the locale and color style the sidebar was
            // built with.
            val state = Mounted(
                root,
                place,
                sources,
                input,
                table,
                if (searchResult.success) query else "",
                ProductionOrderSearch.rowSignature(table),
                layoutPlan,
                I18n.locale to RefitSettings.colorStyle,
                tags,
                mountedSidebar,
                sourceChrome,
                sourceContent,
                buildSource,
                sync,
                lease,
                viewport,
                width,
                horizontal,
                surface,
                reflow
            )
            // The sidebar is published before the owner's state. The state is published before
            // sync fills visualGroups, so entry toggles work only once attach has fully succeeded.
            mountedSidebar.publish()
            owner.publish(state)
            sync(sources)
            // Search results are only reported when a non-blank query was replayed.
            if (query.isNotBlank()) {
                reportSearch(browser, searchResult, query)
            }
            // implicitAll is true for groups that have an extra-filter definition when that filter
            // is inactive. For other groups it is true when every entry is selected.
            RFDebugLog.diagnostic(
                "production_order_ui",
                "production",
                RFDebugLog.lifecycle(browser, "production-ui"),
                "sidebar",
                "attach",
                "success",
                fields = mapOf(
                    "browser" to browser::class.java.simpleName,
                    "assembly" to "shared-ui-tree",
                    "rootIdentity" to mountedSidebar.tree.identity(),
                    "rect" to mapOf("x" to place.x, "y" to place.y, "w" to place.width, "h" to place.height),
                    "sidebarHost" to surface.host::class.java.name,
                    "sidebarLifted" to surface.lifted,
                    "visibilityOwner" to browser::class.java.name,
                    "browserTop" to getTop(browser),
                    "hostRect" to bounds(surface.host).toString(),
                    "sidebarActualTop" to getTop(root),
                    "sidebarTop" to place.y + place.height,
                    "tagCount" to sources.totalTags,
                    "wingRole" to wingRole?.name,
                    "wingCrewed" to wingCrew,
                    "extraFilters" to ProductionOrderExtraFilters.diagnostic(fixedState!!),
                    "layoutRoot" to layoutPlan.root.id,
                    "widthRoot" to LayoutSchemaRegistry.panel("productionWidth")?.id,
                    "widthSlots" to horizontal?.let {
                        mapOf(
                            "ORDER_TABLE" to it.table,
                            "ORDER_SIDEBAR" to it.sidebar
                        ).mapValues { (_, value) ->
                            mapOf("x" to value.x, "y" to value.y, "w" to value.width, "h" to value.height)
                        }
                    },
                    "fixedColumns" to fixedColumns,
                    "tableWidthBefore" to widthTransaction?.before,
                    "tableWidthAfter" to widthTransaction?.after,
                    "requestedColumns" to layoutPlan.requestedColumns,
                    "headingsVisible" to layoutPlan.headings,
                    "rowHeight" to rowHeight,
                    "controlRowHeight" to layoutPlan.metrics.rowHeight,
                    "buttonGap" to layoutPlan.metrics.buttonGap,
                    "degradations" to layoutPlan.degradations,
                    "slotBounds" to layoutPlan.slots.mapKeys { (slot, _) -> slot.name }.mapValues { (_, value) ->
                        mapOf("x" to value.x, "y" to value.y, "w" to value.width, "h" to value.height)
                    },
                    "modCompletionCount" to modCandidates.sources.size,
                    "modCompletionStatus" to modCandidates.reason,
                    "groupCount" to sources.groups.size,
                    "fixedHeight" to fixedHeight,
                    "fixedGroups" to layoutPlan.fixed.map { section ->
                        mapOf(
                            "id" to section.group.id,
                            "headingVisible" to (section.heading != null),
                            "buttonRowHeight" to section.cells.firstOrNull()?.height,
                            "cellBounds" to section.cells.map { it.copy() },
                            "heading" to ProductionOrderSourceTags.heading(section.group),
                            "visibleTags" to ProductionOrderSourceTags.fixedEntries(section.group).map { it.id },
                            "implicitAll" to (ProductionOrderExtraFilters.definition(section.group.id)?.let { !it.active(fixedState) }
                                ?: sources.selected.containsAll(section.group.entries.map { it.id }))
                        )
                    },
                    "scrollViewportHeight" to viewportHeight,
                    "sourceContentBottom" to bottom,
                    "nativeContentBottom" to NativeTableAdapter.viewport(table).bottom,
                    "sharedContentBottom" to true,
                    "sourceSearch" to designInput.query,
                    "sourceDefaultCollapsed" to true,
                    "sourceSelectionMode" to designInput.mode.name,
                    "nativeGroups" to sources.nativeGroups
                ).plus(sourceContent.diagnostics)
            )
            // Logs the native tag hiding, with how many buttons and nodes the presentation lease
            // reports against its budget.
            RFDebugLog.diagnostic(
                "production_order_ui",
                "production",
                RFDebugLog.lifecycle(browser, "production-ui"),
                "native_filters",
                "presentation",
                if (presentation != null) "success" else "fallback",
                if (presentation == null) "native_presentation_not_acquired" else null,
                mapOf(
                    "hidden" to (presentation != null),
                    "buttonCount" to presentation?.buttonCount,
                    "visitedNodes" to presentation?.visitedNodes,
                    "nodeBudget" to presentation?.nodeBudget,
                    "expectedButtons" to presentation?.expectedButtons
                )
            )
            // Records the table viewport before and after resizing, and compares the intended
            // content bottom with the bottom the native table now reports.
            RFDebugLog.diagnostic(
                "production_order_ui",
                "production",
                RFDebugLog.lifecycle(browser, "production-ui"),
                "table_viewport",
                "resize",
                "success",
                fields = mapOf(
                    "before" to verticalLayout.before.toString(),
                    "after" to verticalLayout.after.toString(),
                    "contentBottom" to bottom,
                    "actualContentBottom" to NativeTableAdapter.viewport(table).bottom
                )
            )
        } catch (error: Throwable) {
            // Every release step that throws is recorded by name, and its exception is attached as
            // suppressed to the original error.
            val failures = mutableListOf<String>()
            val released = releaseSurface(browser, owner)
            released.failures.forEach { (step, thrown) ->
                failures.add(step)
                error.addSuppressed(thrown)
            }
            // Search focus is dropped on both inputs so keyboard input does not stay captured by a
            // sidebar that no longer exists.
            input.searchFocused = false
            designInput.editor.searchFocused = false
            RFDebugLog.diagnostic(
                "production_order_ui",
                "production",
                RFDebugLog.lifecycle(browser, "production-ui"),
                "sidebar",
                "rollback",
                if (failures.isEmpty()) "success" else "failure",
                error.message,
                fields = mapOf("failedSteps" to failures)
            )
            // The original error is rethrown, so callers see the first failure rather than a
            // release failure.
            throw error
        }
    }


    /*
     * Sizes the production order sidebar, plans how the browser's width is split between sidebar and
     * table, and applies sidebar tag clicks only while the mounted surface still owns them. The
     * sidebar minimum feeds both the preferred width and the width plan. A tag commit runs in order:
     * check ownership, snapshot the tags, work out a design selection, select, clear the mod filter
     * and reapply search when needed, log, then refresh or rebuild. Per-browser sessions supply the
     * selection mode and search query.
     */

	/**
	 * Per fixed entry: two label-plus-reserve widths plus a capped gap. With label 40, reserve 20,
	 * gap 8 and cap 6, that gives (40+20)*2+6=126. With no visible SIZE or TYPE entries, the
	 * three-row header alone decides.
	 */
	internal fun sidebarMinimum(groups: List<ProductionOrderSourceTags.Group>, metrics: ResponsiveMetrics): Float {
		val header = metrics.rowHeight * 3f
		val fixed = groups
			.filter { group -> group.visibility != UiVisibility.COLLAPSED && group.role in setOf(
				ProductionOrderSourceTags.Role.SIZE,
				ProductionOrderSourceTags.Role.TYPE,
			) }
			.flatMap(ProductionOrderSourceTags::fixedEntries)
			.maxOfOrNull { entry ->
				(Typography.measure(entry.label, "tree") + LayoutDefinitions.buttonLabelReservedWidth) * 2f +
					minOf(
						metrics.buttonGap,
						LayoutDefinitions.productionFixedButtonGapMax * metrics.scale,
					)
			}
		return maxOf(header, fixed ?: 0f)
	}

	/**
	 * Only literal style metrics count: a non-literal minimum counts as 0 and a non-literal
	 * maximum as unbounded. Minimum 126, style min 150, max 300 and preferred 400 give 300. With
	 * no preferred width the result is 150.
	 */
	internal fun sidebarPreferred(groups: List<ProductionOrderSourceTags.Group>, metrics: ResponsiveMetrics): Float {
		val node = LayoutSchemaRegistry.panel("productionWidth")
			?: return Float.POSITIVE_INFINITY
		val slot = LayoutConfigNodes.slot(node, PickerSlot.ORDER_SIDEBAR)
			?: return Float.POSITIVE_INFINITY
		val minimum = maxOf(
			sidebarMinimum(groups, metrics),
			(slot.style.minWidth as? LayoutMetricValue.Literal)?.value ?: 0f,
		)
		val maximum = (slot.style.maxWidth as? LayoutMetricValue.Literal)?.value
			?: Float.POSITIVE_INFINITY
		if (minimum > maximum) return Float.POSITIVE_INFINITY
		return ((slot.style.preferredWidth as? LayoutMetricValue.Literal)?.value ?: minimum)
			.coerceIn(minimum, maximum)
	}

	internal fun widthPlan(
		browser: LayoutRect,
		table: LayoutRect,
		columnCount: Int,
		groups: List<ProductionOrderSourceTags.Group>,
		metrics: ResponsiveMetrics,
		sidebarViewport: LayoutRect = browser,
	): ProductionOrderLayout.WidthPlan? =
		ProductionOrderLayout.allocateWidth(
			browser = browser,
			table = table,
			sidebarMinimum = sidebarMinimum(groups, metrics),
			tableMinimum = ProductionOrderTableWidth.minimum(columnCount) ?: Float.MAX_VALUE,
			gutter = metrics.gutter,
			padding = metrics.padding,
			sidebarViewport = sidebarViewport,
		)

	internal fun submitCommand(
		actions: DeferredUiActions,
		currentOwner: () -> Boolean,
		action: () -> Unit,
	) {
		// The action only runs if the surface still owns the command when it is executed.
		actions.submit {
			if (currentOwner()) action()
		}
	}

	/**
	 * Compares by identity, not equals, and needs all three conditions.
	 */
	internal fun ownsCommand(
		current: Any?,
		expected: Any,
		attached: Boolean,
		sameTable: Boolean,
	): Boolean =
		current === expected && attached && sameTable

	internal fun nativeIdentityMatches(
		expectedTable: Any,
		table: Any?,
		expectedTags: Any,
		tags: Any?,
	): Boolean =
		expectedTable === table && expectedTags === tags

	internal fun commitTag(
		browser: UIPanelAPI,
		panel: CustomPanelAPI,
		table: UIPanelAPI,
		tags: TagDisplayAPI,
		place: LayoutRect,
		groupId: String,
		tagId: String,
		phase: String,
		multi: Boolean,
	) {
		// Mount state is read when the command runs, so a click queued before a remount is dropped
		// without logging.
		if (!ownsCommand(
				mounted(browser)?.panel,
				panel,
				surfaceAttached(browser, panel),
				mounted(browser)?.table === table,
			)
		)
			return
		if (ProductionOrderSourceTags.findPanel(browser) !== tags) return

		val snapshot = ProductionOrderSourceTags.snapshot(browser, tags)
		// Zero or duplicate matching ids both abort the commit.
		val group = snapshot.groups.singleOrNull { it.id == groupId } ?: return
		val entry = group.entries.singleOrNull { it.id == tagId } ?: return
		// Design tags pick a mod selection; an empty choice falls back to every design entry.
		val designSelection = if (group.role == ProductionOrderSourceTags.Role.DESIGN) {
			val modGroup = group.entries.drop(1)
			val allSelected = snapshot.selected.containsAll(group.entries.map { it.id })
			// Gives the entry's position in the whole group: the first entry maps to 0, the third
			// to modGroup index 1 plus one, which is 2.
			val tagIndex = if (entry == group.entries.first()) 0 else modGroup.indexOf(entry) + 1
			ProductionOrderModFilter.choose(
				ids = modGroup.map { it.id },
				selected = if (allSelected) emptySet() else modGroup
					.filter { it.id in snapshot.selected }
					.map { it.id }
					.toSet(),
				choice = tagIndex,
				multi = multi,
				mode = sessions[browser]?.browse?.mode ?: HullModSourceSelectionMode.EXCLUSIVE,
			).ifEmpty { group.entries.map { it.id }.toSet() }
		} else {
			null
		}
		val result = ProductionOrderSourceTags.select(browser, tags, group, entry, designSelection)
		// True only after a successful design change in exclusive mode while a mod filter is
		// active.
		val clearedModsForMoreDesigns = result.success &&
			group.role == ProductionOrderSourceTags.Role.DESIGN &&
			sessions[browser]?.browse?.mode == HullModSourceSelectionMode.EXCLUSIVE &&
			ProductionOrderModFilter.get(browser).isNotEmpty()
		val modsWereRestored = if (clearedModsForMoreDesigns) {
			ProductionOrderModFilter.set(browser, emptySet())
			// Search is reapplied with the stored query right after the filter is cleared, and its
			// success decides whether a refresh is tried.
			ProductionOrderSearch.apply(browser, table, sessions[browser]?.query.orEmpty(), true).success
		} else {
			true
		}
		RFDebugLog.diagnostic(
			feature = "production_order_ui",
			panel = "production",
			lifecycle = RFDebugLog.lifecycle(browser, "production-ui"),
			target = "sidebar",
			phase = phase,
			status = if (result.success) "success" else "failure",
			reason = result.reason,
			fields = mapOf(
				"browser" to browser.javaClass.simpleName,
				"group" to groupId,
				"tag" to tagId,
				"changed" to result.changed,
				"clearedMods" to clearedModsForMoreDesigns,
				"beforeCount" to result.before.size,
				"afterCount" to result.after.size,
				"rollback" to result.rollback,
			),
		)
		// A failed select also enters here; sourceRefreshed is then false, so it always rebuilds.
		if (result.changed || clearedModsForMoreDesigns || !result.success) {
			val sourceRefreshed = result.success && modsWereRestored && run {
				if (phase == "fixed_filter") {
					refreshFixedSelection(browser, table, tags, alreadyFiltered = false)
				} else {
					refreshSourceContent(
						browser,
						table,
						tags,
						phase,
						refreshItems = true,
						itemsAlreadyFiltered = clearedModsForMoreDesigns,
					)
				}
			}
			if (!sourceRefreshed) {
				rebuild(browser, table, tags, place, phase)
			}
		}
	}


    /*
     * Keeps per-browser production order sessions and decides whether the source sidebar of an
     * enhanced production panel can be updated without rebuilding the surface. refreshSourceContent
     * first checks that the mounted surface still matches the browser's live table, tag panel, locale
     * and colour style, viewport and layout. It then either syncs the selection into the existing
     * source tree or builds replacement content and closes the old one. The canRetain and canSync
     * predicates are the pure gate checks it uses. A false result means the sidebar was not updated
     * through this path.
     */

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
    internal fun refreshSourceContent(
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
                    old.syncSelection(snapshot, ProductionOrderModFilter.get(browser))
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
                val next = current.buildSource(snapshot)
                replacement.element = next
                ProductionOrderSourceView.mount(hosts, next, browse)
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
    /**
     * Returns true only when the existing sidebar can stay as it is and just needs its selection
     * visuals synced. Any mismatch returns false before current.sources or the row signature is
     * touched, so a failed attempt leaves the mount unchanged.
     */
    internal fun refreshFixedSelection(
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
        current.rows = (ProductionOrderSearch.rowSignature(table))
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


    internal fun reportRebuild(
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

    internal fun rebuild(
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
        ) { rebuildImpl(browser, table, tags, place) }
    }

    internal fun rebuildImpl(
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
            ) { attach(browser, table, tags, place, sources, layout, old.horizontal, old.surface) }
        }.onFailure { error ->
            RFDebugLog.error("Production sidebar rebuild failed", error)
        }
    }

    /**
     * Returns whether the surface was fully released. With no attachment, any session record is
     * detached and the result is true.
     */
    internal fun detach(browser: UIPanelAPI, reportSummary: Boolean = true): Boolean {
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
        attached.search.searchFocused = false
        source?.searchFocused = false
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

    internal fun releaseSurface(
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


    /*
     * Coordinates the production order sidebar's filter and search commands against a native browser
     * panel. Per-browser sessions live in a weak map, and their stored query feeds every forced search
     * reapply. Mod and extra-filter changes follow the same path: update the filter state, reapply the
     * search, reset the filter and reapply again if that fails, log the first outcome, then refresh
     * content in place or rebuild when the refresh cannot be done. Submitted commands run through
     * deferred actions, guarded by a check that the sidebar still matches the browser's current table
     * and tag panel.
     */

    /**
     * Styles the button from its selected and enabled state and registers it in the visual group
     * for groupId, creating that group on first use. extraState must be non-null whenever enabled
     * is evaluated, because the lambda asserts it.
     */
    /**
     * The plan the fixed content is laid out with: a pending reflow plan wins over the current one.
     */
    internal fun attachContentLayout(
        pending: Ref.ObjectRef<ProductionOrderLayoutPlan?>,
        layout: Ref.ObjectRef<ProductionOrderLayoutPlan?>,
    ): ProductionOrderLayoutPlan = pending.element ?: checkNotNull(layout.element)

    internal fun attachBindSelection(
        visualGroups: LinkedHashMap<String, SelectionVisualGroup<Pair<Boolean, Boolean>>>,
        extraState: ProductionOrderExtraFilters.State?,
        groupId: String,
        button: LunaElement,
        selected: () -> Boolean,
    ): AutoCloseable {
        val enabled: () -> Boolean = {
            ProductionOrderExtraFilters.enabled(
                groupId,
                extraState!!,
            )
        }
        LunaTreeStyle.bind(button, enabled) { LunaTreeStyle.highlight(selected()) }
        val visualGroup = visualGroups.getOrPut(groupId) { SelectionVisualGroup<Pair<Boolean, Boolean>>() }
        // The group samples the pair of selected and enabled flags and restyles the button with
        // that pair, so both flags come from a single sampling. The returned handle is whatever
        // the group's add gives back.
        return visualGroup.add({ selected() to enabled() }) { (value, isEnabled) ->
            LunaTreeStyle.refresh(button, { isEnabled }) { LunaTreeStyle.highlight(value) }
        }
    }

    /**
     * Holds only when the browser's mounted panel is this panel and the mounted table is this
     * table, the surface still reports the panel as mounted with brightness above zero, and the
     * browser's current tag panel and source table are these same instances. All comparisons are
     * by reference.
     */
    internal fun attachCurrentOwner(
        browser: UIPanelAPI,
        panel: CustomPanelAPI,
        surface: ProductionOrderSidebarHost,
        table: UIPanelAPI,
        tags: TagDisplayAPI,
    ): Boolean {
        return ownsCommand(
            current = mounted(browser)?.panel,
            expected = panel,
            attached = surface.mounted(panel) && surface.brightness() > 0.0f,
            sameTable = mounted(browser)?.table === table,
        ) &&
            ProductionOrderSourceTags.findPanel(browser) === tags &&
            ProductionOrderSourceTags.table(browser) === table
    }

    internal fun attachSubmit(
        actions: DeferredUiActions,
        browser: UIPanelAPI,
        panel: CustomPanelAPI,
        surface: ProductionOrderSidebarHost,
        table: UIPanelAPI,
        tags: TagDisplayAPI,
        action: () -> Unit,
    ) {
        // The ownership test is passed as a lambda, so it reads state whenever submitCommand
        // evaluates it, not the state at attach time.
        val currentOwner: () -> Boolean =
            { attachCurrentOwner(browser, panel, surface, table, tags) }
        submitCommand(actions, currentOwner, action)
    }

    internal fun attachApplyModSelection(
        browse: ProductionOrderSourceView.BrowseState,
        designGroups: List<ProductionOrderSourceTags.Group>,
        browser: UIPanelAPI,
        table: UIPanelAPI,
        tags: TagDisplayAPI,
        place: LayoutRect,
        ids: Set<String>,
        clearAllSources: Boolean = false,
    ) {
        // Each design group is cleared by selecting its first entry, so every group needs at least
        // one entry. Because all stops at the first failure, later groups are left untouched. For
        // example, with three groups where the second select fails, the third is never tried and
        // the sidebar rebuilds with reason clear_design_failed before the mod filter changes.
        if (ProductionOrderModFilter.clearsDesignSources(browse.mode, clearAllSources)) {
            val cleared = designGroups.all { group ->
                ProductionOrderSourceTags
                    .select(browser, tags, group, group.entries.first())
                    .success
            }
            if (!cleared) {
                rebuild(browser, table, tags, place, "clear_design_failed")
                return
            }
        }
        ProductionOrderModFilter.set(browser, ids)
        val view = ProductionOrderSearch.apply(
            browser = browser,
            table = table,
            text = sessions[browser]?.query.orEmpty(),
            rebuild = true,
        )
        if (!view.success) {
            // Fall back to an unfiltered table; the first result is still the one reported.
            ProductionOrderModFilter.set(browser, emptySet())
            ProductionOrderSearch.apply(
                browser = browser,
                table = table,
                text = sessions[browser]?.query.orEmpty(),
                rebuild = true,
            )
        }
        // selectedMods is read after any fallback, so on failure it logs the emptied set even
        // though before and after come from the failed apply.
        RFDebugLog.diagnostic(
            "production_order_ui",
            "production",
            RFDebugLog.lifecycle(browser, "production-ui"),
            "sidebar",
            "mod_filter",
            if (view.success) "success" else "failure",
            view.reason,
            mapOf(
                "selectedMods" to ProductionOrderModFilter.get(browser),
                "mode" to browse.mode.name,
                "before" to view.before,
                "after" to view.after,
            ),
        )
        // The refresh runs only after a successful search, because || short-circuits. The refresh
        // keeps the scroll window, and a full rebuild covers a failed search or a refused refresh.
        if (!view.success || !refreshSourceContent(browser, table, tags, "mod_filter", itemsAlreadyFiltered = true)) {
            rebuild(browser, table, tags, place, "mod_filter")
        }
    }

    internal fun attachSubmitSourceSearch(
        browse: ProductionOrderSourceView.BrowseState,
        browser: UIPanelAPI,
        table: UIPanelAPI,
        tags: TagDisplayAPI,
        place: LayoutRect,
        actions: DeferredUiActions,
        panel: CustomPanelAPI,
        surface: ProductionOrderSidebarHost,
    ) {
        // The query is copied from the editor into the browse state only when the guarded action
        // runs. The source content is then rebuilt in full rather than refreshed, and the tag
        // selection is left as it was.
        attachSubmit(actions, browser, panel, surface, table, tags) {
            browse.query = browse.editor.currentSearch
            RFDebugLog.diagnostic(
                "production_order_ui",
                "production",
                RFDebugLog.lifecycle(browser, "production-ui"),
                "sidebar",
                "source_search",
                "success",
                fields = mapOf(
                    "query" to browse.query,
                    "browser" to browser.javaClass.simpleName,
                    "selectionUnchanged" to true,
                ),
            )
            rebuild(browser, table, tags, place, "source_search")
        }
    }

    internal fun attachApplyExtraFilter(
        browser: UIPanelAPI,
        table: UIPanelAPI,
        extraState: ProductionOrderExtraFilters.State?,
        tags: TagDisplayAPI,
        place: LayoutRect,
        groupId: String,
    ) {
        // Unlike the mod path, a failure here resets only the filter group named by groupId, and
        // only if its definition exists and has a reset.
        val view = ProductionOrderSearch.apply(
            browser = browser,
            table = table,
            text = sessions[browser]?.query.orEmpty(),
            rebuild = true,
        )
        if (!view.success) {
            // Reset the failing filter group and reapply the current query.
            ProductionOrderExtraFilters
                .definition(groupId)
                ?.reset
                ?.invoke(extraState!!)
            ProductionOrderSearch.apply(
                browser = browser,
                table = table,
                text = sessions[browser]?.query.orEmpty(),
                rebuild = true,
            )
        }
        // The diagnostic call asserts extraState on every path, so this method needs it non-null
        // even when the search succeeds.
        RFDebugLog.diagnostic(
            "production_order_ui",
            "production",
            RFDebugLog.lifecycle(browser, "production-ui"),
            "sidebar",
            "extra_filter",
            if (view.success) "success" else "failure",
            view.reason,
            ProductionOrderExtraFilters.diagnostic(extraState!!) + mapOf(
                "group" to groupId,
                "browser" to browser.javaClass.simpleName,
                "before" to view.before,
                "after" to view.after,
            ),
        )
        if (!view.success || !refreshFixedSelection(browser, table, tags, true)) {
            rebuild(browser, table, tags, place)
        }
    }


    /*
     * Holds production-order UI helper types: a private record of one mounted panel's widgets,
     * changeable state and callbacks, a tracker that holds owners back until their blockers leave a
     * child list, and a weakly held identity key. The tracker is filled by remember, polled by
     * released and emptied by clear.
     */
    /**
     * The var fields (sources, applied, rows, layout, sourceContent) are the only ones that can
     * change after mounting.
     */
    internal data class Mounted(
        val panel: CustomPanelAPI,
        val rect: LayoutRect,
        var sources: ProductionOrderSourceTags.Snapshot,
        val search: SearchInputState,
        val table: UIPanelAPI,
        var applied: String,
        var rows: List<Int>?,
        var layout: ProductionOrderLayoutPlan,
        val renderKey: Pair<String, UiColorStyle>,
        val tags: TagDisplayAPI,
        val page: ProductionOrderPageView.Prepared,
        val sourceChrome: ProductionOrderSourceView.Chrome,
        var sourceContent: ProductionOrderSourceView.Content,
        val buildSource: (ProductionOrderSourceTags.Snapshot) -> ProductionOrderSourceView.Content,
        val syncSelectionGroups: (ProductionOrderSourceTags.Snapshot) -> List<String>,
        val nativePresentation: ProductionOrderSourceTags.PresentationLease?,
        val tableViewport: ProductionOrderTableViewport?,
        val tableWidth: ProductionOrderTableWidth?,
        val horizontal: ProductionOrderLayout.WidthPlan?,
        val surface: ProductionOrderSidebarHost,
        val reflow: (ProductionOrderLayoutPlan) -> Boolean
    )

    class OcclusionRetry {
        /**
         * Owners are weak map keys and blockers are WeakReferences, so the tracker keeps neither
         * alive.
         */
        private val pending = WeakHashMap<Any, List<WeakReference<Any>>>()

        fun waiting(owner: Any): Boolean = pending.containsKey(owner)

        fun remember(owner: Any, blockers: List<Any>) {
            pending[owner] = blockers.map(::WeakReference)
        }

        // The owner is released once none of its still-alive blockers is among the children.
        fun released(owner: Any, children: List<Any?>): Boolean {
            // An owner that was never remembered returns false, not true.
            val refs = pending[owner] ?: return false
            val stillBlocked = refs.any { ref ->
                val blocker = ref.get() ?: return@any false
                // Matching is by identity, so an equal but distinct child does not block.
                children.any { it === blocker }
            }
            if (stillBlocked) return false
            // For example, with blockers A and B and children [A], the owner stays blocked; once A
            // is gone this returns true and drops the entry, so a second call returns false.
            pending.remove(owner)
            return true
        }

        fun clear() {
            pending.clear()
        }
    }


}
