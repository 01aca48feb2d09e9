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
package calvavo.features.production

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.TagDisplayAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.NativeTableAdapter
import calvavo.game.ui.getLeft
import calvavo.game.ui.getTop
import calvavo.game.ui.getWidth
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.sources.HullModSourceSelectionMode
import calvavo.ui.input.DeferredUiActions
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.LayoutSchemaRegistry
import calvavo.ui.layout.PickerSlot
import java.lang.ref.WeakReference
import java.util.WeakHashMap

object ProductionOrderUI {
    // Weak keys let sessions of closed browser panels drop out on their own.
    private val sessions = WeakHashMap<UIPanelAPI, ProductionOrderSession<ProductionOrderSurface<Mounted>>>()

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
        // Set when the source tree height changes or the fixed controls hand back a new plan, and
        // cleared by reflow. While it is non-null, geometry changes skip the source rebuild
        // because a reflow is already due.
        var pendingLayout: ProductionOrderLayoutPlan? = null
        val fixedRect = layoutPlan.get(PickerSlot.ORDER_FIXED_FILTERS)
        val sourceRect = layoutPlan.source.tree
        val fixedColumns = layoutPlan.columns
        // The deferred actions are given a check that the sidebar host is still inside the
        // browser's panel tree.
        val actions = DeferredUiActions { NativePanelTree.contains(browser, surface.host) }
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
                { owner.publishedState() },
                { step: String -> owner.release(step) }
            )
            // Command handling is limited to the search slot's surface, looked up each time rather
            // than captured once.
            actions.restrictCommands { mountedSidebar.get(PickerSlot.ORDER_SEARCH).surface }
            var availableSources = sources
            val fixedState = ProductionOrderExtraFilters.state(browser)
            val visualGroups = LinkedHashMap<String, ProductionOrderSourceTags.Group>()
            // Keeps availableSources and the id-keyed visualGroups map in step with one snapshot.
            // The map stays empty until sync runs near the end of attach, so the entry-toggle
            // callback finds no group before then.
            val sync: (ProductionOrderSourceTags.Snapshot) -> Unit = { next ->
                availableSources = next
                visualGroups.clear()
                next.groups.associateByTo(visualGroups) { it.id }
            }
            val titlePort = mountedSidebar.get(PickerSlot.ORDER_TITLE)
            ProductionOrderMainView.mountTitle(titlePort.surface, titlePort.budget)
            // Each frame advance first lets the edit state handle pending input and then resyncs
            // the host with the root.
            actions.beforeAdvance = {
                ProductionOrderEditState.beforeAdvance(browser, input, designInput)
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
                ProductionOrderFilters.clearPanelFilters(browser, tags, input, designInput, table, place)
                surface.rebuildFromLiveState(root)
            }
            val sourceChrome = ProductionOrderSourceView.mountChrome(
                mountedSidebar.get(PickerSlot.ORDER_SOURCE).surface,
                layoutPlan,
                designInput,
                input,
                searchInput.resetAction,
                {
                    // Publishing is skipped until the owner holds a published state, so callbacks
                    // fired during mounting do not publish a half-built sidebar.
                    if (owner.publishedState() != null) {
                        mountedSidebar.publish()
                    }
                },
                { group, entry ->
                    visualGroups[group]?.let { ProductionOrderExtraFilters.update(fixedState, it, entry.id) }
                },
                { applyDefaultSource ->
                    val current = ProductionOrderSourceTags.snapshot(browser)
                    // Resetting replaces the selection with either the default set or nothing,
                    // then resyncs table and tags before the rebuild so the rebuild reads the new
                    // filter.
                    ProductionOrderSourceTags.setModel(
                        browser,
                        current,
                        if (applyDefaultSource) ProductionOrderSourceTags.defaultSelected(current) else emptySet()
                    )
                    ProductionOrderFilters.sync(browser, table, tags)
                    surface.rebuildFromLiveState(root)
                },
                { mode: HullModSourceSelectionMode ->
                    designInput.mode = mode
                    ProductionOrderFilters.sync(browser, table, tags, place)
                },
                {
                    // Clearing the source query refilters the table and then rebuilds so the tree
                    // shows every entry again.
                    designInput.query = ""
                    ProductionOrderFilters.sync(browser, table, tags, place)
                    surface.rebuildFromLiveState(root)
                },
                root,
                { step: String -> owner.release(step) },
                {
                    if (owner.publishedState() != null) {
                        mountedSidebar.publish()
                    }
                },
                {
                    if (owner.publishedState() != null) {
                        mountedSidebar.publish()
                    }
                }
            )
            mountedSidebar.get(PickerSlot.ORDER_SOURCE).ownContent("source-tree", sourceChrome.tree)
            mountedSidebar.get(PickerSlot.ORDER_SOURCE).ownContent("source-editor", sourceChrome.input)
            // The same builder serves the first build, rebuilds after geometry changes and later
            // rebuilds through the Mounted state.
            val buildSource: (ProductionOrderSourceTags.Snapshot) -> ProductionOrderSourceView.Content = { snapshot ->
                ProductionOrderSourceView.buildContent(browser, sourceChrome, designInput, snapshot, visibleGroups) {
                    // The source tree changed height: plan again and reflow after the current frame.
                    pendingLayout = runtimeLayout(place.width, place.height, visibleGroups, runtimeMetrics(), layoutPlan)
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
            UiPerformance.measure(browser, "production", UiPerformance.Operation.ORDER_SOURCE_MOUNT, { sourceContent.diagnostics }) {
                designInput.load(sourceChrome, sourceContent)
            }
            val wingRole = ProductionOrderFilters.selectedWingRole(browser)
            val wingCrew = ProductionOrderFilters.selectedWingCrew(browser)
            UiPerformance.measure(browser, "production", UiPerformance.Operation.ORDER_FIXED_CONTROLS) {
                // When the fixed controls produce a new plan, it is queued as pendingLayout, then
                // filters are resynced and the surface is rebuilt.
                ProductionOrderMainView.mountFixed(mountedSidebar, layoutPlan, fixedState, visualGroups, availableSources, actions) { plan ->
                    pendingLayout = plan
                    ProductionOrderFilters.sync(browser, table, tags, place)
                    surface.rebuildFromLiveState(root)
                    owner.publishedState()
                }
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
                    owner.restoreOnRelease("presentation", { true }, { acquired.release() })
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
            // When the source slot's geometry changes, the tree is rebuilt from a fresh snapshot.
            // This only happens while no reflow is pending.
            mountedSidebar.get(PickerSlot.ORDER_SOURCE).geometryChange = { _ ->
                if (pendingLayout == null) {
                    designInput.load(sourceChrome, buildSource(ProductionOrderSourceTags.snapshot(browser)))
                }
            }
            // pendingLayout is cleared whatever the outcome. layoutPlan is replaced only when the
            // reflow reports success, so a failed reflow keeps the old plan in place.
            val reflow: (ProductionOrderLayoutPlan) -> Boolean = { next ->
                pendingLayout = null
                ProductionOrderLayout.reflow(browser, table, mountedSidebar, layoutPlan, next).also {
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

}
