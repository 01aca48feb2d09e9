/*
 * Shows a picker for target-test targets (ships, missiles or fighter wings) with search, size or
 * role facets, extra filters, a source tree and a scrolled grid of rows, and reports the chosen
 * profile. Each frame, advance rebuilds the whole page when a filter, the locale or the first
 * frame marks it dirty. build measures the layout, binds named ports to preparation functions,
 * mounts and publishes a tree, and only then swaps it in as the live panel. Filter state lives in
 * facet, shipType, extra and the catalog's state, and the row, search and filter callbacks change
 * it. preparingRoot and preparingTree must be cleared before another build can start, and close
 * releases everything in a fixed order.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.loading.WingRole
import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref
import com.fs.starfarer.api.ui.ScrollPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiExternalContent
import calvavo.ui.style.Typography
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDriveMode
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiTreeMountException
import calvavo.api.ui.UiTreeOwner
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.UiPerformance
import calvavo.features.production.ProductionOrderExtraFilters
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativePanelTree
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.search.WingRoleOptions
import calvavo.sources.PickerSourceInventory
import calvavo.ui.controls.FilterGroupControl
import calvavo.ui.controls.FilterGroupHeading
import calvavo.ui.controls.FilterRegionControl
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.ModSourceTree
import calvavo.ui.controls.MountedUiTree
import calvavo.ui.controls.RangeControl
import calvavo.ui.controls.SearchControl
import calvavo.ui.controls.SearchToolbar
import calvavo.ui.controls.SourceTreeSlot
import calvavo.ui.dialogs.CatalogSurface
import calvavo.ui.dialogs.SelectionContent
import calvavo.ui.input.CloseActionHost
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.GameWindowBounds
import calvavo.ui.layout.GameWindowLayout
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.SourceBrowserLayout

/**
 * kind chooses the catalog, the facets and the extra filter set. observe receives diagnostic event
 * names with payload maps. When inputSurface is given, a prepared root that is being discarded is
 * removed from it.
 */
internal class TargetTestTargetBrowser(
    val kind: TargetTestCatalogKind,
    internal val observe: (String, Map<String, Any?>) -> Unit,
    internal val inputSurface: UIComponentAPI? = null
) : SelectionContent<TargetTestProfile> {
    /**
     * The catalog is built once per browser. For ships, the hull prefilter's status and reason are
     * logged, and getValue throws if the map lacks either key.
     */
    internal val catalog = TargetTestTargetCatalog(kind).also {
        if (kind == TargetTestCatalogKind.SHIP) {
            val prefilter = it.hullPrefilter
            RFDebugLog.diagnostic(
                "target-test",
                "target-catalog",
                RFDebugLog.lifecycle(this, "target-catalog"),
                "ship",
                "target-catalog-prefilter",
                prefilter.getValue("status").toString(),
                prefilter.getValue("reason").toString(),
                prefilter
            )
        }
    }
    /**
     * `state` here reads catalog.state through the getter below, which works because catalog is
     * already initialised and the getter has no backing field. The inventory is replaced each time
     * rebuildSource runs.
     */
    internal var sources = PickerSourceInventory.populate(catalog.entries.map { it.spec }, state)
    internal val state get() = catalog.state
    internal val entries get() = catalog.entries
    /**
     * Holds the extra-filter selections (range, ammo, damage and so on) that catalog.filtered
     * receives together with facet and shipType.
     */
    internal val extra = ProductionOrderExtraFilters.State()
    /**
     * Selects which definition set ProductionOrderExtraFilters.definitions returns for this kind.
     */
    private val browserType = when (kind) {
        TargetTestCatalogKind.SHIP -> "ShipBlueprintBrowser"
        TargetTestCatalogKind.MISSILE -> "WeaponBlueprintBrowser"
        TargetTestCatalogKind.WING -> "FighterBlueprintBrowser"
    }
    /**
     * facet is a size class name for ships and missiles, or a WingRole name for wings, and null
     * means all. shipType is one of the ship group keys built in build, or null.
     */
    internal var facet: String? = null; internal var shipType: String? = null
    /**
     * Makes the next build pass a reset request to CatalogLayout.resultOffset, so a new filter
     * result does not keep the old scroll position.
     */
    internal var resetResultOffset = false
    /**
     * Clears all four filter stores, then marks results changed so the next advance rebuilds with
     * an unfiltered list.
     */
    internal fun clearFilters() { state.clearFilters(); ProductionOrderExtraFilters.reset(extra); facet = null; shipType = null; resultsChanged() }
    /**
     * Every filter change leads to a full rebuild on the next advance, not to an in-place update.
     */
    internal fun resultsChanged() { resetResultOffset = true; dirty = true }
    /**
     * dirty starts true so the first advance builds the page. contentLocale holds the locale that
     * the current page was built with.
     */
    internal var dirty = true; internal var contentLocale = I18n.locale
    /**
     * sourceDirty is raised through the source slot binding. rebuildSource starts as a direct tree
     * rebuild and, after publishing, becomes a revision of the CATALOG_SOURCE port.
     */
    internal var sourceDirty = false; internal var rebuildSource: (() -> Unit)? = null
    /**
     * panel and pageTree are only set once a build has published. Until then the previous page
     * stays live.
     */
    internal var panel: CustomPanelAPI? = null; internal var pageTree: UiTreeHandle? = null
    /**
     * Non-null while a build is in progress or its cleanup has failed. build refuses to start in
     * either case.
     */
    internal var preparingRoot: CustomPanelAPI? = null; internal var preparingTree: UiTreeHandle? = null
    internal var tree: ModSourceTree? = null
    /**
     * These three callbacks are installed during build and set to null by close, so late calls
     * after closing do nothing.
     */
    internal var refreshItems: (() -> Unit)? = null
    internal var updateResults: (() -> Unit)? = null
    internal var updatePresentation: (() -> Unit)? = null
    internal var displayedItems: List<TargetTestTargetCatalog.Entry>? = null
    internal val sourceSlot = SourceTreeSlot()
    internal var scroller: ScrollPanelAPI? = null
    /**
     * Scroll position of the result grid, carried from one build into the next.
     */
    internal var offset = 0f
    override var selected: TargetTestProfile? = null
        private set
    override var closed = false
        internal set
    /**
     * Given read and write access to closed, so either the close action or close() can end the
     * browser.
     */
    internal val closeAction =
        CloseActionHost({ closed }, { closed = true })

    /**
     * The entry must still be in the current filtered list, compared by identity, and must pass
     * the compatibility check. Otherwise the click leaves selected unchanged.
     */
    internal fun select(entry: TargetTestTargetCatalog.Entry) {
        if (closed) return
        if (catalog.filtered(facet, shipType, extra).any { it === entry } &&
            TargetTestCompatibility.check(entry.profile).allowed
        ) selected = entry.profile
    }

    /**
     * Returns selected every frame, which is null until a row is picked. A locale change only sets
     * dirty. A full rebuild takes priority over a source-only rebuild, because build prepares the
     * source port again anyway. Once closed, no further UI work runs.
     */
    override fun advance(amount: Float): TargetTestProfile? {
        closeAction.advance(amount)
        if (closed) return selected
        UiPerformance.measure(
            this,
            "catalog",
            UiPerformance.Operation.TARGET_CATALOG_ADVANCE
        ) {
            if (contentLocale != I18n.locale) {
                contentLocale = I18n.locale
                dirty = true
            }
            if (dirty) {
                dirty = false
                build()
            } else if (sourceDirty) {
                sourceDirty = false
                rebuildSource?.invoke()
            }
            panel?.advance(amount)
        }
        return selected
    }

    /**
     * Only the published page tree draws. A build that is being prepared is never rendered.
     */
    override fun render() {
        UiPerformance.measure(
            this,
            "catalog",
            UiPerformance.Operation.TARGET_CATALOG_RENDER
        ) { pageTree?.render() }
    }

    /**
     * After the page handles the events, every mouse or keyboard event it left unconsumed is
     * consumed here, so no input reaches whatever lies behind the picker.
     */
    override fun processInput(events: List<InputEventAPI>) {
        closeAction.processInput(events)
        if (!closed) panel?.processInput(events)
        events.filter { !it.isConsumed && (it.isMouseEvent || it.isKeyboardEvent) }.forEach { it.consume() }
    }

    /**
     * Each cleanup runs even if an earlier one threw. The first throwable is kept, later ones are
     * attached as suppressed, and it is rethrown only after all fields are cleared and performance
     * data is flushed. Example: if sourceSlot.close throws A and pageTree.close throws B, close
     * throws A with B suppressed.
     */
    override fun close() {
        closed = true
        var failure: Throwable? = null
        listOf(
            { sourceSlot.close() },
            { closeAction.cancelInput() },
            {
                pageTree?.close()
                pageTree = null
            },
            { clearPreparing() }
        ).forEach { cleanup ->
            try {
                cleanup()
            } catch (error: Throwable) {
                val current = failure
                // The identity check is needed because Throwable.addSuppressed rejects adding an
                // exception to itself with an IllegalArgumentException.
                if (current == null) failure = error else if (current !== error) current.addSuppressed(error)
            }
        }
        tree = null
        rebuildSource = null
        sourceDirty = false
        scroller = null
        refreshItems = null
        updateResults = null
        updatePresentation = null
        UiPerformance.flush(this, "catalog")
        failure?.let { throw it }
    }

    /**
     * Closes the preparing tree and removes the prepared root from the input surface, each in its
     * own attempt, so a failure in the first step does not skip the second.
     */
    internal fun clearPreparing() {
        var failure: Throwable? = null
        fun attempt(action: () -> Unit) {
            try {
                action()
            } catch (error: Throwable) {
                if (failure == null) failure = error else if (failure !== error) failure!!.addSuppressed(error)
            }
        }
        attempt { preparingTree?.close() }
        attempt {
            inputSurface?.let { host ->
                preparingRoot?.let { root -> (host as? UIPanelAPI)?.removeComponent(root) }
            }
        }
        attempt {
            // References stay set while cleanup is incomplete, so a later build refuses to start.
            if (failure == null) {
                preparingTree = null
                preparingRoot = null
            }
        }
        // The preparing references are cleared only when both earlier steps succeeded. Any error
        // is rethrown with the others attached as suppressed.
        failure?.let { throw it }
    }

    // null gives the "all" text. Wing values go back through WingRole.valueOf, which throws
    // for a name that is not an enum constant. Any size name not listed falls through to the
    // large label.
    internal fun facetLabel(value: String?) = value?.let {
        if (kind == TargetTestCatalogKind.WING)
            I18n.text(WingRoleOptions.labels.getValue(WingRole.valueOf(it)))
        else I18n.text(
            when (it) {
                "FRIGATE" -> "targetTest.group.frigates"
                "DESTROYER" -> "targetTest.group.destroyers"
                "CRUISER" -> "targetTest.group.cruisers"
                "CAPITAL_SHIP" -> "targetTest.group.capitals"
                "SMALL" -> "details.size.small"
                "MEDIUM" -> "details.size.medium"
                else -> "details.size.large"
            }
        )
    } ?: I18n.text("common.all")

    internal fun build() {
        // A build whose cleanup is still pending blocks every later build, instead of leaving two
        // roots in play.
        if (preparingRoot != null || preparingTree != null) throw IllegalStateException("target_catalog_cleanup_pending")
        // Saves the source tree's scroll before the tree is dropped, so the rebuilt tree can start
        // from it.
        tree?.saveScroll()
        sourceSlot.close()
        tree = null
        pageTree?.close()
        pageTree = null
        // The carried offset is derived from the old offset, the live scroller position and the
        // reset flag, and must be read before the old page goes away.
        offset = CatalogLayout.resultOffset(offset, scroller?.yOffset, resetResultOffset)
        resetResultOffset = false
        // Drop pending input work registered against the outgoing catalog.
        panel?.let { NativePanelTree.cancelInputs(it as UIComponentAPI) }
        // Window size and responsive metrics are resolved again on every build, so a build after a
        // resize uses the new screen size.
        val window = GameWindowLayout.resolve(Global.getSettings())
        val metrics = ResponsiveMetrics.forScreen(window.width, window.height)
        // Pairs of a ship group key, stored in shipType, and the text key shown for it.
        val shipGroupLabels = listOf(
            "COMBAT_SHIPS" to "targetTest.catalog.combat",
            "PHASE_SHIPS" to "production.phaseShip",
            "CARRIERS" to "targetTest.catalog.carrier",
            "CIVILIAN" to "targetTest.catalog.civilian"
        )
        // The wing-roles definition is dropped, because for wings the role choice is the facet
        // group. Ships get an extra single-choice ship type group whose toggle clears the value
        // when it is already chosen. Example: shipType "CARRIERS", toggling index 2 gives null.
        val definitions = ProductionOrderExtraFilters.definitions(browserType).filter { it.id != "wing-roles" } +
            if (kind == TargetTestCatalogKind.SHIP) listOf(
                ProductionOrderExtraFilters.Definition(
                    "ship-type", "production.type", shipGroupLabels, "shipType",
                    selected = { _, index -> shipType == shipGroupLabels[index].first },
                    select = { _, index -> shipType = shipGroupLabels[index].first.takeIf { it != shipType } },
                    active = { shipType != null },
                    reset = { shipType = null },
                    value = { shipType }
                )
            ) else emptyList()
        // The leading null is the "all" entry, so a button index i maps to facets[i + 1] in the
        // controls below.
        val facets = listOf<String?>(null) + when (kind) {
            TargetTestCatalogKind.SHIP -> listOf("FRIGATE", "DESTROYER", "CRUISER", "CAPITAL_SHIP")
            TargetTestCatalogKind.MISSILE -> listOf("SMALL", "MEDIUM", "LARGE")
            TargetTestCatalogKind.WING -> WingRoleOptions.labels.keys.map { it.name }
        }
        // The facet group has to come first in groups, because prepareFilters reads
        // groups.first().id and groups[0].title for it. Its labels leave out the "all" entry.
        val reserved = listOf(
            CatalogLayout.FilterGroup(
                facets.drop(1).map(this::facetLabel),
                I18n.text(if (kind == TargetTestCatalogKind.WING) "production.type" else "production.size"),
                slot = if (kind == TargetTestCatalogKind.WING) PickerSlot.WING_TYPE else PickerSlot.CATALOG_LEVEL
            )
        )
        // A range definition becomes one box that uses its title as the only label and has no
        // group title. Every other definition becomes a titled group with one label per choice.
        val extraGroups = definitions.map {
            val labels = if (it.control == ProductionOrderExtraFilters.Control.RANGE)
                listOf(I18n.text(it.title)) else it.choices.map { choice -> I18n.text(choice.second) }
            CatalogLayout.FilterGroup(
                labels,
                if (it.control == ProductionOrderExtraFilters.Control.RANGE) null
                else I18n.text(it.title),
                it.control == ProductionOrderExtraFilters.Control.RANGE,
                filterSlot(it.id),
                visibility = ProductionOrderExtraFilters.visibility(it.id)
            )
        }
        val groups = reserved + extraGroups

        // The same layout is measured again by updatePresentation, and the filter port reads the
        // layout variable each time it runs, so a new measurement reaches later preparations.
        fun measure() = buildMeasure(window, metrics, this, groups)

        // preparingRoot is set before anything can fail, so the catch at the end of build can
        // remove this root.
        val layout = Ref.ObjectRef<CatalogLayout.BrowserPlan>()
        layout.element = measure()
        val root = CatalogSurface.create(layout.element.frame) { layout.element.frame }
        preparingRoot = root
        try {
        val candidate = Ref.ObjectRef<UiTreeHandle?>()
        val panelSearch = Ref.ObjectRef<SearchControl?>()
        val items = layout.element.items
        // Callbacks act only while this build's root is the published panel and the tree accepts
        // input. Callbacks left over from a replaced build see a different panel and do nothing.
        fun active() = TargetTestTargetBrowser.active(this@TargetTestTargetBrowser, root, candidate)





        // Entries the catalog rejected are reported once per build, together with their reasons.
        if (catalog.rejectedEntries.isNotEmpty()) observe(
            "catalog-invalid-entries",
            mapOf("kind" to kind.name, "reasons" to catalog.rejectedEntries)
        )
        val filtered = catalog.filtered(facet, shipType, extra)
        // Maps each layout cell name to the function that fills it. CATALOG_NOTICE shows filtered
        // count over total, for example "12 / 40". The close button closes the browser only while
        // the page is active.
        val ports = UiTreeBindings(
            mapOf(
                "CATALOG_TITLE" to object : UiExternalContent {
                    override fun prepare(context: UiContentPreparation): UiContentLease {
                        heading(context, I18n.text("targetTest.catalog.title"))
                        return UiContentLease.passive(context.budget.height)
                    }
                },
                "CATALOG_SEARCH" to TargetTestTargetBrowserSearchContent(metrics, this, root, candidate, panelSearch),
                "CATALOG_FILTERS" to TargetTestTargetBrowserFiltersContent(layout, root, groups, facets, definitions, this, candidate, metrics),
                "CATALOG_SOURCE" to sourceSlot.binding(
                    TargetTestSourcesProvider(this),
                    TargetTestVisibleRowsCount(this),
                    TargetTestSourceTreeProvider(this, root, layout, metrics, candidate, panelSearch)
                ),
                "CATALOG_ITEMS" to TargetTestItemsContent(this, items, metrics, root, candidate),
                "CATALOG_NOTICE" to object : UiExternalContent {
                    override fun prepare(context: UiContentPreparation): UiContentLease {
                        heading(context, "${catalog.filtered(facet, shipType, extra).size} / ${entries.size}")
                        return UiContentLease.passive(context.budget.height)
                    }
                },
                "CATALOG_CLOSE" to TargetTestButtonsContent(root, this, candidate)
            )
        )
        // checkNotNull throws IllegalStateException if the measured layout has no geometry or page
        // bounds.
        val geometry = checkNotNull(layout.element.geometry)
        val pageBounds = checkNotNull(layout.element.pageBounds)
        val pageHost = Global.getSettings().createCustom(pageBounds.width, pageBounds.height, null)
        root.addComponent(pageHost).inTL(pageBounds.x, pageBounds.y)
        // The tree counts as open while this root is either being prepared or published and the
        // browser is not closed.
        val owner = TargetTestTargetBrowserOwner(this, root)
        val tree = try {
            UiTreeHandle(
                MountedUiTree.prepareGeometry(
                    pageHost,
                    geometry.budget,
                    geometry,
                    owner,
                    UiTreeDriveMode.NATIVE,
                    ports,
                    null
                )
            )
        } catch (error: UiTreeMountException) {
            // A failed mount hands over its partial tree, which is stored so that clearPreparing
            // in the catch below closes it.
            preparingTree = error.cleanup
            throw error
        }
        candidate.element = tree
        preparingTree = tree
        // If publishing is refused, the exception leads to the catch, which discards this build.
        // The previous panel stays live because panel has not been changed yet.
        if (!tree.publishPrepared()) {
            throw IllegalStateException("target_catalog_publish_refused")
        }
        // The new page is swapped in only after a successful publish, and the preparing fields are
        // cleared last.
        panel = root
        pageTree = tree
        preparingRoot = null
        preparingTree = null
        // From here on, a source rebuild or a result refresh prepares only one port of the
        // published tree again instead of the whole page.
        rebuildSource = { candidate.element?.updateContents(setOf("CATALOG_SOURCE")) }
        updateResults = {
            if (active()) candidate.element?.updateContents(setOf("CATALOG_ITEMS"))
        }
        // Measures the layout again and rebinds all ports. A row click uses this so the selection
        // highlight is redrawn.
        updatePresentation = {
            if (active()) {
                layout.element = measure()
                candidate.element?.updateContents(setOf("CATALOG_FILTERS", "CATALOG_ITEMS"))
            }
        }
        // Reports the finished build. The filter scroll flag is true only when the filter content
        // exceeds the viewport by more than half a unit.
        observe(
            "target-catalog-built",
            mapOf(
                "itemGeometryOwner" to "compiled-uniform-tracks",
                "assembly" to "shared-ui-tree",
                "rootIdentity" to tree.identity(),
                "pageBounds" to pageBounds,
                "kind" to kind.name,
                "scope" to catalog.scope,
                "storageProviders" to catalog.storageProviders.toMap(),
                "total" to entries.size,
                "filtered" to filtered.size,
                "facet" to facet,
                "source" to layout.element.source,
                "sidebar" to layout.element.sidebar,
                "notice" to layout.element.cells.getValue("notice"),
                "coordinateSpace" to "catalog-local-top-left",
                "items" to items,
                "virtualized" to true,
                "filters" to layout.element.filters,
                "filterContentHeight" to layout.element.filterContentHeight,
                "filterContentWidth" to layout.element.filterContentWidth,
                "filterDescriptions" to layout.element.filterWork.descriptions,
                "filterCompilations" to layout.element.filterWork.compilations,
                "filterScrollRequired" to (layout.element.filterContentHeight > layout.element.filters.height + 0.5f),
                "sourceRowHeight" to layout.element.sourceRowHeight,
                "sourceGap" to layout.element.sourceGap,
                "sourceTree" to SourceBrowserLayout.measure(
                    layout.element.source, layout.element.sourceRowHeight, layout.element.sourceGap, layout.element.sourceRowHeight, true
                )?.tree,
                "filterGroups" to layout.element.sections
            )
        )
        } catch (error: Throwable) {
            // On any failure the prepared root and tree are discarded. A cleanup error is attached
            // as suppressed, and the original error is always the one rethrown.
            runCatching { clearPreparing() }.exceptionOrNull()
                ?.let { cleanup -> if (cleanup !== error) error.addSuppressed(cleanup) }
            throw error
        }
    }

    companion object {
        internal fun buildMeasure(window: GameWindowBounds, metrics: ResponsiveMetrics, browser: TargetTestTargetBrowser, groups: List<CatalogLayout.FilterGroup>) =
            CatalogLayout.browser(
                window.width,
                window.height,
                metrics,
                groups,
                filterPanel = when (browser.kind) {
                    TargetTestCatalogKind.SHIP -> "targetShipFilters"
                    TargetTestCatalogKind.MISSILE -> "targetMissileFilters"
                    TargetTestCatalogKind.WING -> "targetWingFilters"
                },
                measureText = { Typography.measure(it, "filter") }
            )


        // Cancelling the surface inputs is deferred to the lease's cleanup. The callbacks mark
        // results changed, clear every filter, refresh the items port while active, or invalidate
        // this port.
        internal fun buildPrepareSearch(metrics: ResponsiveMetrics, browser: TargetTestTargetBrowser, root: CustomPanelAPI, candidate: Ref.ObjectRef<UiTreeHandle?>, panelSearch: Ref.ObjectRef<SearchControl?>, context: UiContentPreparation): UiContentLease {
            return with(browser) {
            context.deferCleanup("search-input", AutoCloseable { NativePanelTree.cancelInputs(context.surface) })
            val content = SearchToolbar.mount(
                context.surface,
                local(context),
                metrics.buttonGap,
                state.input,
                listOf(state.sourceBrowse.editor),
                metrics,
                { clearFilters() },
                { resultsChanged() },
                root,
                { active(browser, root, candidate) },
                { context.isContentActive() }
            )
            // Kept so that the source tree built later can be linked to this search control.
            panelSearch.element = content.input
            return content
        }
        }

        // Builds every filter section inside one FilterRow. Range controls are collected
        // separately so the returned lease covers them together with the row.
        internal fun buildPrepareFilters(root: CustomPanelAPI, groups: List<CatalogLayout.FilterGroup>, facets: List<String?>, definitions: List<ProductionOrderExtraFilters.Definition>, browser: TargetTestTargetBrowser, candidate: Ref.ObjectRef<UiTreeHandle?>, metrics: ResponsiveMetrics, context: UiContentPreparation, plan: CatalogLayout.BrowserPlan): UiContentLease {
            return with(browser) {
            val rangeInputs = ArrayList<RangeControl>()
            val controls = FilterRow(
                context.surface,
                plan.filterContentWidth,
                plan.filterContentHeight,
                root,
                false,
                requestRefresh = { if (active(browser, root, candidate)) resultsChanged() },
                canInteract = { active(browser, root, candidate) }
            )
            // Indices are shifted by one past the null "all" facet. Example: for ships, index 0
            // selects "FRIGATE", and clicking it again while FRIGATE is active sets facet back to
            // null.
            FilterGroupControl.mount(
                controls,
                plan.section(groups.first().id),
                "catalog-facets",
                groups[0].title,
                facets.drop(1).map(browser::facetLabel),
                { index -> facet == facets[index + 1] },
                { index ->
                    facet = facets[index + 1].takeIf { it != facet }
                    resultsChanged()
                }
            )
            definitions.forEach { definition ->
                val section = plan.section(filterSlot(definition.id).name)
                // Range definitions get an optional heading and exactly one box, because single()
                // throws if the section has none or several. The control edits extra.weapon.
                if (definition.control == ProductionOrderExtraFilters.Control.RANGE) {
                    section.title?.let { box ->
                        FilterGroupHeading.mount(controls.panel, box, I18n.text(definition.title), section.sectionHeading)
                    }
                    val box = section.buttons.single()
                    val control = RangeControl(
                        controls.panel,
                        box.width,
                        box.height,
                        extra.weapon,
                        true,
                        metrics,
                        { active(browser, root, candidate) },
                        changed = { resultsChanged() }
                    )
                    rangeInputs += control
                    control.panel.position.inTL(box.x, box.y)
                    return@forEach
                }
                // Every definition that is not a range becomes a button group through the shared
                // helper.
                mountOptions(controls, section, definition, extra) { resultsChanged() }
            }
            // Wraps the row in a viewport of the port's full size, set up for the row's full
            // content height.
            FilterRegionControl.mountFilterViewport(context.surface, local(context), plan.filterContentHeight, controls)
            return UiContentLease.group(context.budget.height, listOf(controls) + rangeInputs)
        }
        }

        // The rebuild closure recomputes the source inventory from the current catalog entries and
        // builds a fresh tree on this port's surface. It runs at once, and sourceDirty is cleared
        // because the tree is now current.
        internal fun buildPrepareSource(browser: TargetTestTargetBrowser, root: CustomPanelAPI, layout: Ref.ObjectRef<CatalogLayout.BrowserPlan>, metrics: ResponsiveMetrics, candidate: Ref.ObjectRef<UiTreeHandle?>, panelSearch: Ref.ObjectRef<SearchControl?>, context: UiContentPreparation): Unit {
            with(browser) {
            val source = local(context)
            rebuildSource = {
                sources = PickerSourceInventory.populate(entries.map { it.spec }, state)
                // The tree is built through the source slot, which owns and replaces it.
                SourceRefresh(browser, context, source, root, layout, metrics, candidate, panelSearch)()
            }
            tree = null
            rebuildSource?.invoke()
            sourceDirty = false
        }
        }

        // Filters again at preparation time, so the grid always reflects the filter state as it is
        // when the port is prepared.
        internal fun buildPrepareItems(browser: TargetTestTargetBrowser, items: LayoutRect, metrics: ResponsiveMetrics, root: CustomPanelAPI, candidate: Ref.ObjectRef<UiTreeHandle?>, context: UiContentPreparation): UiContentLease {
            return with(browser) {
            val filtered = catalog.filtered(facet, shipType, extra)
            val list = Global.getSettings().createCustom(items.width, items.height, null)
            context.surface.addComponent(list).inTL(0f, 0f)
            val scroll = NativeControls.scrollContent(list, items.width, items.height)
            // The grid uses half the content gap between cells. The host is at least one row tall,
            // so an empty result still has room for the no-matches subheading.
            val grid = CatalogLayout.grid(scroll.contentWidth, metrics.rowHeight, metrics.contentGap / 2f, filtered.size)
            val host = Global.getSettings()
                .createCustom(scroll.contentWidth, maxOf(metrics.rowHeight, grid.rect.height), null)
            if (filtered.isEmpty()) {
                NativeControls.subheading(scroll.element, I18n.text("targetTest.catalog.noMatches"))
            }
            scroll.element.addCustom(host, 0f)
            var positioned = false
            var visible: IntRange? = null
            var mounted: CustomPanelAPI? = null
            var mountedControls: List<TargetTestTargetRow>? = null
            // Only rows inside the visible scroll window are mounted.
            val refreshWindow: () -> Unit = {
                val top = if (positioned) scroll.scroller?.yOffset ?: 0f else offset
                val range = CatalogLayout.visibleRange(filtered.size, CatalogLayout.columns(scroll.contentWidth), metrics.rowHeight, metrics.contentGap / 2f, top, items.height)
                if (range != visible) {
                    // The old rows are closed and their page is removed before a new page is
                    // built, so only rows of the current range stay mounted.
                    visible = range
                    mountedControls?.forEach { it.close() }
                    mounted?.let { host.removeComponent(it) }
                    val page = Global.getSettings().createCustom(host.position.width, host.position.height, null)
                    host.addComponent(page).inTL(0f, 0f)
                    mounted = page
                    mountedControls = range.map { index ->
                        val entry = filtered[index]
                        val cell = grid.cell(index)
                        // A row is highlighted when its profile equals the selected one. A click
                        // selects the entry and then reprepares the presentation so the highlight
                        // follows.
                        TargetTestTargetRow(page, entry, entry.profile == selected, metrics, cell.width, cell.height) {
                            if (active(browser, root, candidate)) {
                                select(entry)
                                updatePresentation?.invoke()
                            }
                        }.also { it.panel.position.inTL(cell.x, cell.y) }
                    }

                }
            }
            NativeControls.attach(list, scroll)
            // The offset is applied before the first refreshWindow, and positioned is set only
            // afterwards, so the first window is computed from the carried offset.
            scroll.scroller?.yOffset = offset
            refreshWindow()
            positioned = true
            // Creating the lease publishes the scroller, the shown list and the refresh callback
            // to the browser. advance checks the visible range again on every call.
            return object : UiContentLease {
            override val contentHeight: Float get() = items.height

            init {
                scroller = scroll.scroller
                    displayedItems = filtered
                    refreshItems = refreshWindow
                }

                fun advance() = refreshWindow()

                /**
                 * Closes the mounted rows and drops the refresh callback. The page panel itself is
                 * left in the host.
                 */
                override fun close() {
                    mountedControls?.forEach { it.close() }
                    mountedControls = null
                    refreshItems = null
                }
            }
        }
        }
        /**
         * Callbacks act only while this build's root is the published panel and the tree accepts
         * input; callbacks left over from a replaced build see a different panel and do nothing.
         */
        internal fun active(browser: TargetTestTargetBrowser, root: CustomPanelAPI, candidate: Ref.ObjectRef<UiTreeHandle?>) =
            !browser.closed && browser.panel === root && candidate.element?.acceptsInput() == true

        // A rectangle at the origin that covers the whole budget of the port being prepared.
        internal fun local(context: UiContentPreparation) =
            LayoutRect(0f, 0f, context.budget.width, context.budget.height)

        internal fun heading(context: UiContentPreparation, value: String) {
            val tip = context.surface.createUIElement(context.budget.width, context.budget.height, false)
            NativeControls.heading(tip, value)
            context.surface.addUIElement(tip).inTL(0f, 0f)
        }

        /**
         * Mounts one choice-based filter group that reads and toggles through the definition's
         * callbacks and calls changed after every toggle. Only the ammo recovery group gets help
         * text, and every other group passes an empty string.
         */
        internal fun mountOptions(
            controls: FilterRow,
            section: CatalogLayout.FilterSection,
            definition: ProductionOrderExtraFilters.Definition,
            state: ProductionOrderExtraFilters.State,
            changed: () -> Unit
        ) {
            FilterGroupControl.mount(
                controls,
                section,
                definition.id,
                I18n.text(definition.title),
                definition.choices.map { I18n.text(it.second) },
                { index -> definition.selected(state, index) },
                { index ->
                definition.select(state, index)
                changed()
                },
                { definition.active(state) },
                if (definition.id == "extra:ammo_recovery") I18n.text("ammo.recoveryHelp") else ""
            )
        }

        /**
         * Maps a filter definition id to its layout slot, and extra:crew and wing-crew share one
         * slot. Any unlisted id throws IllegalStateException through error, so every new
         * definition id needs an entry here.
         */
        internal fun filterSlot(id: String): PickerSlot = when (id) {
            "ship-type" -> PickerSlot.CATALOG_SHIP_TYPE
            "extra:range" -> PickerSlot.RANGE
            "extra:ammo" -> PickerSlot.CATALOG_AMMO
            "extra:pd" -> PickerSlot.CATALOG_PD
            "extra:ammo_recovery" -> PickerSlot.CATALOG_AMMO_RECOVERY
            "extra:damage" -> PickerSlot.DAMAGE_TYPE
            "extra:firing" -> PickerSlot.CATALOG_FIRING
            "extra:phase" -> PickerSlot.CATALOG_PHASE
            "extra:crew" -> PickerSlot.CATALOG_CREW
            "wing-crew" -> PickerSlot.CATALOG_CREW
            else -> error("target_catalog_filter_slot_unknown:$id")
        }
    }
}
