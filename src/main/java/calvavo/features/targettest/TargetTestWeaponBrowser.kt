/*
 * Runs a modal picker that lets a target test choose one weapon from the laboratory catalog,
 * narrowed by size, damage type, range, weapon properties, ammo recovery, free-text search and a
 * source tree, and shown in a grid that mounts only the cards in view. Each frame, advance turns
 * the dirty flag into either a full build or a cheaper rebind of the results, then applies any
 * selection. build measures a layout plan, creates a root surface, maps named ports to preparer
 * functions and mounts them as one tree. It publishes that tree before adopting it as the live
 * panel. Filter state and the chosen size live in the companion, so they carry over from one
 * browser instance to the next. Cleanup paths run every step, keep the first error, attach later
 * ones as suppressed and then rethrow.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.ScrollPanelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import kotlin.jvm.internal.Ref
import kotlin.math.max
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDriveMode
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiTreeMountException
import calvavo.api.ui.UiTreeOwner
import calvavo.api.ui.UiVisibility
import calvavo.configuration.RefitSettings
import calvavo.features.filtering.FeatureSelection
import calvavo.features.picker.WeaponState
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativePanelTree
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.ui.style.Typography
import calvavo.search.FilterOptions
import calvavo.search.Flag
import calvavo.search.SearchDocuments
import calvavo.search.SelectionEngine
import calvavo.search.WeaponSelectionCriteria
import calvavo.sources.ModSource
import calvavo.sources.PickerSourceInventory
import calvavo.ui.controls.FilterGroupControl
import calvavo.ui.controls.FilterRegionControl
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.ModSourceTree
import calvavo.ui.controls.MountedUiTree
import calvavo.ui.controls.RangeControl
import calvavo.ui.controls.SearchControl
import calvavo.ui.controls.SearchToolbar
import calvavo.ui.controls.SearchToolbarContent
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
import calvavo.ui.layout.UiGeometryCompilation
import calvavo.ui.style.DamageIcons

/**
 * The selection result is a weapon id in selected, or null when the browser is dismissed without a
 * pick; observe receives named diagnostic events, each with a map of values.
 */
internal class TargetTestWeaponBrowser(
    val side: TargetTestSelection.Side,
    internal val observe: (String, Map<String, Any?>) -> Unit
) : SelectionContent<String> {
    companion object {
        /**
         * Instances bind to this object directly, so filter toggles made in one browser appear in
         * the next; resetMemory swaps in a fresh object, which an already open browser does not
         * see.
         */
        private var rememberedState = WeaponState()
        private var rememberedSize: WeaponAPI.WeaponSize? = null

        fun resetMemory() {
            rememberedState = WeaponState()
            rememberedSize = null
        }

        /**
         * Sorts by descending size ordinal, then by descending tier within a size; for example,
         * two specs of the same size with tiers 3 and 1 come out as tier 3 first, tier 1 second.
         */
        fun defaultOrder(items: List<WeaponSpecAPI>): List<WeaponSpecAPI> = items.sortedWith(
            compareByDescending<WeaponSpecAPI> { it.size.ordinal }.thenByDescending { it.tier }
        )

        /**
         * Snapshots the given state into criteria and delegates, so callers holding only a
         * WeaponState get the same test that filtered uses.
         */
        fun accepts(
            spec: WeaponSpecAPI,
            state: WeaponState,
            size: WeaponAPI.WeaponSize?
        ): Boolean = accepts(
            spec,
            FeatureSelection.snapshot(state),
            size
        )

        /**
         * Three gates run in order, and the first failure returns false: an exact size match when
         * a size is chosen, the SEARCH facet of SelectionEngine, then the text query.
         */
        private fun accepts(
            spec: WeaponSpecAPI,
            criteria: WeaponSelectionCriteria,
            size: WeaponAPI.WeaponSize?
        ): Boolean {
            // A null size means any size passes this gate.
            if (size != null && spec.size != size) return false
            if (!SelectionEngine.accepts(spec, criteria, SelectionEngine.Facet.SEARCH)) return false
            val document = SearchDocuments.weapon(spec)
            // The weapon id is appended to the document name, so a query can match either the
            // display name or the id; favourite membership is passed to the query as well.
            return criteria.common.query.matches(
                document.copy(name = "${document.name} ${spec.weaponId}"),
                spec.weaponId in criteria.favorites
            )
        }

        /**
         * Measures with no list measurement and no extra contributions.
         */
        internal fun measure(
            window: GameWindowBounds,
            metrics: ResponsiveMetrics,
            groups: List<CatalogLayout.FilterGroup>
        ) = CatalogLayout.browser(
            window.width,
            window.height,
            metrics,
            groups,
            filterPanel = "targetWeaponFilters",
            measureText = { Typography.measure(it, "filter") }
        )

        /**
         * During preparation panel is not yet root, so callbacks fired then are ignored; they are also
         * ignored after close or once a newer build replaces the root.
         */
        internal fun active(
            browser: TargetTestWeaponBrowser,
            root: CustomPanelAPI,
            candidate: Ref.ObjectRef<UiTreeHandle?>
        ) = !browser.closed && browser.panel === root && candidate.element?.acceptsInput() == true

        /**
         * A rectangle at the origin with the budget's size, because each port draws in its own local
         * coordinates.
         */
        internal fun localBox(context: UiContentPreparation) =
            LayoutRect(0f, 0f, context.budget.width, context.budget.height)

        /**
         * Resets both the shared filters and the remembered size, then schedules a rebind.
         */
        internal fun clear(browser: TargetTestWeaponBrowser) {
            browser.state.clearFilters()
            browser.size = null
            browser.refresh()
        }

        internal fun prepareSearch(
            metrics: ResponsiveMetrics,
            browser: TargetTestWeaponBrowser,
            root: CustomPanelAPI,
            candidate: Ref.ObjectRef<UiTreeHandle?>,
            panelSearch: Ref.ObjectRef<SearchControl?>,
            context: UiContentPreparation
        ): UiContentLease {
            // Registered cleanup cancels the search surface's inputs when the lease is released.
            context.deferCleanup("search-input", AutoCloseable { NativePanelTree.cancelInputs(context.surface) })
            val content: SearchToolbarContent = SearchToolbar.mount(
                context.surface,
                localBox(context),
                metrics.buttonGap,
                browser.state.input,
                listOf(browser.state.sourceBrowse.editor),
                metrics,
                { clear(browser) },
                { browser.refresh() },
                root,
                { active(browser, root, candidate) },
                { context.isContentActive() }
            )
            // Kept so the source tree can use this search input when prepareSource builds it.
            panelSearch.element = content.input
            return content
        }

        internal fun prepareFilters(
            root: CustomPanelAPI,
            browser: TargetTestWeaponBrowser,
            groups: List<CatalogLayout.FilterGroup>,
            catalogSizeLabels: List<String>,
            metrics: ResponsiveMetrics,
            candidate: Ref.ObjectRef<UiTreeHandle?>,
            propertyFlags: List<List<Flag>>,
            context: UiContentPreparation,
            layout: CatalogLayout.BrowserPlan
        ): UiContentLease {
            val rangeControls = mutableListOf<RangeControl>()
            val filterControls = FilterRow(
                context.surface,
                layout.filterContentWidth,
                layout.filterContentHeight,
                root,
                requestRefresh = { browser.refresh() },
                canInteract = { active(browser, root, candidate) }
            )
            // Enum order, matching catalogSizeLabels, so a button index maps straight to a size.
            val catalogSizes = enumValues<WeaponAPI.WeaponSize>().toList()
            FilterGroupControl.mount(
                filterControls,
                layout.section("CATALOG_LEVEL"),
                "catalog-size",
                groups[0].title,
                catalogSizeLabels,
                { index: Int -> browser.size == catalogSizes[index] },
                { index: Int ->
                    browser.size = catalogSizes[index].takeIf { it != browser.size }
                    // The line above toggles the size: clicking the size already chosen sets null, and
                    // any other click selects it.
                    browser.refresh()
                }
            )
            val damageFlags = listOf(
                browser.state.kineticDamage, browser.state.heDamage,
                browser.state.energyDamage, browser.state.fragDamage
            )
            // The damage buttons, the four flags and groups[1].labels are all indexed together, so
            // they must have the same count.
            layout.section("DAMAGE_TYPE").buttons.forEachIndexed { index, box ->
                filterControls.renderButton(
                    box,
                    FilterRow.ButtonSpec(
                    groups[1].labels[index], damageFlags[index].isEnabled, nativeFilterStyle = true,
                    iconPath = DamageIcons.path(index, metrics), iconSize = box.height, iconOnly = DamageIcons.enabled(metrics),
                    selectedState = { damageFlags[index].isEnabled },
                    selectionGroup = "catalog-damage"
                    ),
                    { damageFlags[index].isEnabled = !damageFlags[index].isEnabled }
                )
            }
            // single() requires the range section to have exactly one box.
            val rangeBox = layout.section("RANGE").buttons.single()
            RangeControl(
                filterControls.panel,
                rangeBox.width,
                rangeBox.height,
                browser.state,
                true,
                metrics,
                { active(browser, root, candidate) },
                changed = { browser.refresh() }
            ).also(rangeControls::add).panel.position.inTL(rangeBox.x, rangeBox.y)
            // groups[index + 3] lines up with weaponProperties because those groups were appended in
            // this same order after the three fixed groups.
            FilterOptions.weaponProperties.forEachIndexed { index, group ->
                val section = layout.section(groups[index + 3].id)
                val flags = propertyFlags[index]
                FilterGroupControl.mount(
                    filterControls,
                    section,
                    "catalog-property-$index",
                    I18n.text(group.shortTitle),
                    groups[index + 3].labels,
                    { choice: Int -> flags[choice].isEnabled },
                    { choice: Int ->
                        flags[choice].isEnabled = !flags[choice].isEnabled
                        browser.refresh()
                    }
                )
            }
            with(browser) {
                val recovery = FilterOptions.ammoRecovery
                val section = layout.sections.single { it.id == "CATALOG_AMMO_RECOVERY" }
                FilterGroupControl.mount(
                    filterControls,
                    section,
                    "ammoRecovery",
                    I18n.text(recovery.shortTitle),
                    recovery.choices.map { I18n.text(it.second) },
                    AmmoRecoveryChoice(browser),
                    // Choosing the option already set clears the filter and schedules a rebind.
                    AmmoRecoverySelect(browser),
                    // The group is usable only while the ammo filters allow a recovery choice.
                    AmmoRecoveryEnabledSupplier(browser),
                    I18n.text("ammo.recoveryHelp")
                )
            }
            // The viewport wraps the row using the full content height, so filters taller than the box
            // can scroll.
            FilterRegionControl.mountFilterViewport(
                context.surface,
                localBox(context),
                layout.filterContentHeight,
                filterControls
            )
            // Grouping the lease closes the filter row and the range controls together.
            return UiContentLease.group(
                context.budget.height,
                listOf(filterControls) + rangeControls
            )
        }

        internal fun prepareSource(
            browser: TargetTestWeaponBrowser,
            root: CustomPanelAPI,
            layout: Ref.ObjectRef<CatalogLayout.BrowserPlan>,
            metrics: ResponsiveMetrics,
            candidate: Ref.ObjectRef<UiTreeHandle?>,
            panelSearch: Ref.ObjectRef<SearchControl?>,
            context: UiContentPreparation
        ) {
            // The box and context are captured, so every call to rebuildSource recreates the tree on
            // the same surface.
            val sourceBox = localBox(context)
            val sourceHeight = sourceBox.height
            browser.rebuildSource = {
                // The tree is built through the source slot, which owns and replaces it.
                browser.sourceTree = browser.sourceSlot.replace(context.surface, sourceBox) { parent, register -> ModSourceTree(
                parent,
                sourceBox.width,
                    sourceHeight,
                    layout.element.sourceRowHeight,
                    layout.element.sourceGap,
                    root,
                    browser.state,
                    browser.sources,
                    VisibleRowsCounter(browser)(),
                    "target-test-catalog",
                    metrics,
                    { browser.refresh() },
                    { browser.refresh() },
                    canInteract = { active(browser, root, candidate) },
                    registerSurface = register
                    ) }
            }
            browser.sourceTree = null
            // Builds the tree immediately, after dropping the previous reference.
            checkNotNull(browser.rebuildSource)()
            // Clears any pending request, since the tree was just built.
            browser.sourceDirty = false
        }

        internal fun prepareItems(
            itemsBox: LayoutRect,
            listHeight: Float,
            browser: TargetTestWeaponBrowser,
            metrics: ResponsiveMetrics,
            root: CustomPanelAPI,
            candidate: Ref.ObjectRef<UiTreeHandle?>,
            columnCount: Ref.IntRef,
            gridBounds: Ref.ObjectRef<LayoutRect?>,
            context: UiContentPreparation
        ): UiContentLease {
            val list = Global.getSettings().createCustom(itemsBox.width, listHeight, null)
            context.surface.addComponent(list).inTL(0f, 0f)
            val scroll = NativeControls.scrollContent(list, itemsBox.width, listHeight)
            val entries = browser.filtered()
            // Used only to report the column count; the grid itself is computed from width, row
            // height, half the content gap and the entry count.
            val columns = CatalogLayout.columns(scroll.contentWidth)
            val grid = CatalogLayout.grid(scroll.contentWidth, metrics.rowHeight, metrics.contentGap / 2f, entries.size)
            // At least one row tall, so an empty result still gets a host with height.
            val itemHost = Global.getSettings().createCustom(
                scroll.contentWidth,
                max(metrics.rowHeight, grid.rect.height),
                null
            )
            scroll.element.addCustom(itemHost, 0f)
            // False during the first refresh, so the offset comes from resultOffset rather than from a
            // scroller that has not been positioned yet.
            var positioned = false
            var currentRange: IntRange? = null
            var mountedItems: List<WeaponSpecAPI>? = null
            var mountedControls: List<TargetTestSelectionCard>? = null
            val retainedCards = LinkedHashMap<WeaponSpecAPI, TargetTestSelectionCard>()
            // Only the cards inside the visible scroll window are mounted; cards leaving it are closed.
            val refreshWindow: () -> Unit = {
                val offset = if (positioned) scroll.scroller?.yOffset ?: 0f else browser.resultOffset
                val visible = CatalogLayout.visibleRange(entries.size, columns, metrics.rowHeight, metrics.contentGap / 2f, offset.coerceAtLeast(0f), listHeight)
                val shown = entries.slice(visible)
                if (visible != currentRange || shown != mountedItems) {
                    // Cards still in view are reused per spec, and new ones are created only for newly
                    // visible cells; for example, moving from indices 0..5 to 2..7 reuses 2..5,
                    // creates 6 and 7, and closes 0 and 1.
                    currentRange = visible
                    val controls = shown.mapIndexed { position, spec ->
                        retainedCards.remove(spec) ?: TargetTestSelectionCard(
                            itemHost,
                            grid.cell(visible.first + position),
                            metrics,
                            spec,
                            { active(browser, root, candidate) }
                        ) { browser.select(spec) }
                    }
                    // Whatever remains in retainedCards has left the view and is closed.
                    retainedCards.values.forEach { it.close() }
                    retainedCards.clear()
                    // Rebuilds the reuse map from only the cards now shown.
                    shown.zip(controls).toMap(retainedCards)
                    mountedItems = shown
                    mountedControls = controls
                }
            }

            // Construction publishes this list's hooks to the browser; close clears them only if no
            // newer lease has replaced them, then closes its cards.
            class ResultLease : UiContentLease {
            override val contentHeight: Float get() = listHeight

            init {
                    browser.displayedItems = entries
                    browser.resultScroller = scroll.scroller
                    browser.refreshVisibleItems = refreshWindow
                    columnCount.element = columns
                    gridBounds.element = grid.rect
                }

                override fun close() {
                    if (browser.refreshVisibleItems === refreshWindow) {
                        browser.refreshVisibleItems = null
                        browser.resultScroller = null
                        browser.displayedItems = null
                    }
                    mountedControls?.forEach { it.close() }
                    mountedControls = null
                }
            }

            // The scroll is attached before the saved offset is restored into it.
            NativeControls.attach(list, scroll)
            scroll.scroller?.yOffset = browser.resultOffset
            refreshWindow()
            // From now on refreshWindow reads the live scroller offset.
            positioned = true
            return ResultLease()
        }

        internal fun heading(context: UiContentPreparation, value: String) {
            // The tooltip element fills the port budget, and the heading is drawn at its top-left.
            val tip: TooltipMakerAPI = context.surface.createUIElement(
                context.budget.width,
                context.budget.height,
                false
            )
            NativeControls.heading(tip, value)
            context.surface.addUIElement(tip).inTL(0f, 0f)
        }
    }

    /**
     * This is an alias of the companion object, not a copy, so every mutation here is remembered.
     */
    internal val state = rememberedState
    /**
     * Sorted once per instance; filtered keeps this order because filter preserves it.
     */
    private val catalog = defaultOrder(TargetTestWeapons.laboratoryCatalog())

    /**
     * Starts true so that the first advance performs the initial build.
     */
    internal var dirty = true
    /**
     * The locale seen at the last successful build; a mismatch forces the sources to be
     * repopulated and the browser to be rebuilt.
     */
    private var contentLocale = I18n.locale
    private var updatePresentation: (() -> Unit)? = null
    internal var panel: CustomPanelAPI? = null
    internal var pageTree: UiTreeHandle? = null
    /**
     * preparingRoot and preparingTree are non-null only while a build is in flight or its cleanup
     * failed; build refuses to start while either is still set.
     */
    internal var preparingRoot: CustomPanelAPI? = null
    internal var preparingTree: UiTreeHandle? = null
    internal var sourceTree: ModSourceTree? = null
    internal var sourceDirty = false
    private var rebuildSource: (() -> Unit)? = null
    internal var resultScroller: ScrollPanelAPI? = null
    /**
     * The last valid scroll offset of the result list, restored into the next list that build
     * mounts.
     */
    internal var resultOffset = 0f
    internal var refreshVisibleItems: (() -> Unit)? = null
    private var updateResults: (() -> Unit)? = null
    internal var displayedItems: List<WeaponSpecAPI>? = null
    override var selected: String? = null
        private set
    override var closed = false
        internal set
    /**
     * The close action clears selected as it sets closed, so a dismissal always returns null
     * rather than a stale pick.
     */
    internal val closeAction = CloseActionHost(
        { closed },
        { if (!closed) { closed = true; selected = null } }
    )

    // The chosen size is remembered across browser instances.
    internal var size: WeaponAPI.WeaponSize?
        get() = rememberedSize
        set(value) {
            rememberedSize = value
        }

    /**
     * Built from the catalog and the shared state; advance repopulates it only when the locale
     * changes.
     */
    internal var sources: List<ModSource> = PickerSourceInventory.populate(catalog, state)

    init {
        // Pushes the current settings into the shared state each time a browser is created,
        // because the state outlives any single instance.
        state.applyAmmoRecoveryVisibility(RefitSettings.showWeaponAmmoRecoveryFilter)
        state.sourceSelectionMode = RefitSettings.pickerSourceSelectionMode
    }

    /**
     * Owns the mounted content of the source port; build and close both shut it down after saving
     * the source tree's scroll position.
     */
    internal val sourceSlot = SourceTreeSlot()

    internal fun filtered(): List<WeaponSpecAPI> {
        // Reapplied on every pass so that toggling the setting changes the results without
        // creating a new browser.
        state.applyAmmoRecoveryVisibility(RefitSettings.showWeaponAmmoRecoveryFilter)
        // One snapshot serves the whole pass instead of re-snapshotting the state for each spec.
        val criteria = FeatureSelection.snapshot(state)
        return catalog.filter {
            accepts(it, criteria, size)
        }
    }

    /**
     * The per-frame order is close handling, presentation update, rebuild or rebind, source
     * rebuild, panel advance, window refresh and finally the selection check.
     */
    override fun advance(amount: Float): String? {
        closeAction.advance(amount)
        // After closing, selected is returned unchanged and no UI work runs.
        if (closed) return selected
        val languageChanged = contentLocale != I18n.locale
        val recoveryVisible = RefitSettings.showWeaponAmmoRecoveryFilter
        // Skipped on a locale change, because the rebuild below measures a fresh plan anyway.
        panel?.takeIf { !languageChanged }?.let { updatePresentation?.invoke() }
        if (dirty || languageChanged) {
            dirty = false
            if (languageChanged) sources = PickerSourceInventory.populate(catalog, state)
            // A full build is needed when there is no panel yet or the text changed; otherwise
            // only the results are rebound, and updateResults must exist once a panel does.
            if (panel == null || languageChanged) {
                state.applyAmmoRecoveryVisibility(recoveryVisible)
                build()
                // Updated only after build returns, so a build that throws on a locale change is
                // retried on the next frame.
                contentLocale = I18n.locale
            } else checkNotNull(updateResults)()
        }
        if (sourceDirty) {
            sourceDirty = false
            rebuildSource?.invoke()
        }
        panel?.advance(amount)
        refreshVisibleItems?.invoke()
        // A card click sets selected during input, and this closes the browser in the same frame
        // that returns the id.
        if (selected != null) closed = true
        return selected
    }

    override fun processInput(events: List<InputEventAPI>) {
        closeAction.processInput(events)
        if (!closed) panel?.processInput(events)
        // Swallows every unconsumed mouse and keyboard event, so nothing behind the modal reacts
        // while it is open.
        events.filter { !it.isConsumed && (it.isMouseEvent || it.isKeyboardEvent) }.forEach { it.consume() }
    }

    override fun render() {
        panel?.render(1f)
    }

    /**
     * Runs both cleanup steps even if the first throws; the first error is kept, later distinct
     * errors are suppressed onto it, and the result is rethrown.
     */
    internal fun clearPreparing() {
        var failure: Throwable? = null
        fun attempt(action: () -> Unit) {
            try {
                action()
            } catch (error: Throwable) {
                val current = failure
                if (current == null) {
                    failure = error
                } else if (current !== error) {
                    current.addSuppressed(error)
                }
            }
        }
        attempt { preparingTree?.close() }
        attempt { preparingRoot?.let(NativePanelTree::cancelInputs) }
        // Clears the fields only when both steps succeeded, so a failed cleanup leaves build's
        // precondition tripped rather than losing the handles.
        attempt {
            if (failure == null) {
                preparingTree = null
                preparingRoot = null
            }
        }
        failure?.let { throw it }
    }

    override fun close() {
        // Set first so that tree owners and active checks turn false before teardown starts.
        closed = true
        // Each action runs even if an earlier one throws: pending preparation, panel inputs, the
        // source slot and then the page tree.
        val closeActions = listOf<() -> Unit>(
            { clearPreparing() },
            { panel?.let(NativePanelTree::cancelInputs) },
            {
                // Scroll is saved before the slot closes so the source tree position survives.
                sourceTree?.saveScroll()
                sourceSlot.close()
            },
            {
                pageTree?.close()
                pageTree = null
            }
        )
        var closeError: Throwable? = null
        closeActions.forEach { close ->
            try {
                close()
            } catch (throwable: Throwable) {
                // Skips self-suppression, which Throwable.addSuppressed rejects with an exception.
                closeError?.let { if (it !== throwable) it.addSuppressed(throwable) }
                    ?: run { closeError = throwable }
            }
        }
        // The callbacks are dropped even when an action failed, so later advance calls cannot
        // reach torn-down controls.
        sourceTree = null
        rebuildSource = null
        refreshVisibleItems = null
        resultScroller = null
        updateResults = null
        updatePresentation = null
        // Releases search focus on both editors; because the state is shared, focus would
        // otherwise carry over into the next browser.
        state.input.searchFocused = false
        state.sourceBrowse.editor.searchFocused = false
        // Only the first error escapes, after all state is cleared.
        closeError?.let { throw it }
    }

    internal fun refresh() {
        // Only flags the change; advance rebinds once on the next frame, however many controls
        // changed in this one.
        dirty = true
    }

    internal fun select(spec: WeaponSpecAPI) {
        // Rechecks the current filters so a card whose spec no longer matches cannot be picked,
        // and ignores clicks after closing.
        if (!closed && accepts(spec, state, size)) {
            selected = spec.weaponId
        }
    }

    /**
     * Tears down the previous tree, measures, mounts all ports on a new root, publishes, and only
     * then commits the root as panel.
     */
    private fun build() {
        check(preparingRoot == null && preparingTree == null) { "weapon_catalog_cleanup_pending" }
        panel?.let(NativePanelTree::cancelInputs)
        sourceTree?.saveScroll()
        sourceSlot.close()
        sourceTree = null
        pageTree?.close()
        pageTree = null
        // Keeps only a finite, non-negative offset: NaN and infinities fail the abs test and
        // negatives fail the second test, so the previous resultOffset stays.
        resultScroller?.yOffset
            ?.takeIf { kotlin.math.abs(it) <= Float.MAX_VALUE && it >= 0f }
            ?.let { resultOffset = it }
        val window = GameWindowLayout.resolve(Global.getSettings())
        val metrics = ResponsiveMetrics.forScreen(window.width, window.height)
        // Labels follow enum order, the same order prepareFilters uses to turn a button index back
        // into a size.
        val catalogSizeLabels = enumValues<WeaponAPI.WeaponSize>().map { size ->
            I18n.text(when (size) {
                WeaponAPI.WeaponSize.SMALL -> "details.size.small"
                WeaponAPI.WeaponSize.MEDIUM -> "details.size.medium"
                WeaponAPI.WeaponSize.LARGE -> "details.size.large"
            })
        }
        // One pair of flags per property group, in the order of FilterOptions.weaponProperties;
        // prepareFilters indexes into this list by group position.
        val propertyFlags = listOf(
            listOf(state.projectileWeapons, state.beamWeapons),
            listOf(state.pdWeapons, state.nonpdWeapons),
            listOf(state.ammoWeapons, state.nonAmmoWeapons)
        )
        // The order matters: index 0 is size, 1 is damage, 2 is range, the property groups start
        // at index 3, and ammo recovery comes last; prepareFilters relies on these positions.
        val groups = listOf(
            CatalogLayout.FilterGroup(catalogSizeLabels, I18n.text("production.size"), false, PickerSlot.CATALOG_LEVEL),
            CatalogLayout.FilterGroup(FilterOptions.damage.map { I18n.text(it.second) }, null, false, PickerSlot.DAMAGE_TYPE),
            CatalogLayout.FilterGroup(listOf(I18n.text("filters.range")), null, true, PickerSlot.RANGE)
        ) + (FilterOptions.weaponProperties + FilterOptions.ammoRecovery).map { group ->
            CatalogLayout.FilterGroup(
                group.choices.map { I18n.text(it.second) },
                I18n.text(group.shortTitle),
                false,
                when (group.id) {
                    "firing" -> PickerSlot.CATALOG_FIRING
                    "ammo_recovery" -> PickerSlot.CATALOG_AMMO_RECOVERY
                    "pd" -> PickerSlot.CATALOG_PD
                    else -> PickerSlot.CATALOG_AMMO
                },
                visibility = if (
                    group.id == "ammo_recovery" &&
                    !RefitSettings.showWeaponAmmoRecoveryFilter
                ) UiVisibility.COLLAPSED else UiVisibility.VISIBLE
            )
        }
        // Boxed so that the frame provider and the closures see the plan that updatePresentation
        // later replaces.
        val layout = Ref.ObjectRef<CatalogLayout.BrowserPlan>()
        layout.element = measure(window, metrics, groups)
        // The frame lambda reads the box each time it is called, so a re-measured plan moves the
        // surface.
        val root = CatalogSurface.create(layout.element.frame) { layout.element.frame }
        // Recorded before mounting so that failure cleanup can cancel this root's inputs.
        preparingRoot = root
        try {
            val candidate = Ref.ObjectRef<UiTreeHandle?>()
            val panelSearch = Ref.ObjectRef<SearchControl?>()
            val listBox = layout.element.items
            val levelBox = layout.element.section("CATALOG_LEVEL").bounds
            val levelCells = layout.element.section("CATALOG_LEVEL").buttons
            val filterResult = filtered()
            // Counts per weapon id; a value above 1 shows the same id listed more than once.
            val displayedByType = filterResult.groupingBy { it.weaponId }.eachCount()
            observe("catalog-weapon-membership", mapOf(
                "side" to side.name,
                "scope" to if (RefitSettings.targetTestOwnedWeaponsOnly) "AVAILABLE" else "ALL",
                "catalogTypes" to catalog.groupingBy { it.weaponId }.eachCount(),
                "filteredTypes" to displayedByType,
                "missileIds" to catalog.filter {
                    it.type == WeaponAPI.WeaponType.MISSILE
                }.map { it.weaponId },
                "damage" to listOf(state.kineticDamage, state.heDamage, state.energyDamage, state.fragDamage).map { it.isEnabled },
                "properties" to propertyFlags.map { flags -> flags.map { it.isEnabled } },
                "search" to state.input.currentSearch
            ))
            // One-element holders that ResultLease fills when the items port is prepared; build
            // reads them afterwards for the diagnostic event.
            val columns = Ref.IntRef()
            val gridBounds = Ref.ObjectRef<LayoutRect?>()
            val listTop = listBox.y
            val listHeight = listBox.height
            // Each port name maps to a preparer that receives a context carrying the surface and
            // budget for that region.
            val ports = UiTreeBindings(mapOf(
                "CATALOG_TITLE" to CatalogPorts(this),
                "CATALOG_SEARCH" to SearchPortContent(metrics, this, root, candidate, panelSearch),
                "CATALOG_FILTERS" to FiltersPortContent(layout, root, this, groups, catalogSizeLabels, metrics, candidate, propertyFlags),
                "CATALOG_SOURCE" to sourceSlot.binding(
                    SourcesProvider(this),
                    VisibleRowsCounter(this),
                    SourceTreeProvider(this, root, layout, metrics, candidate, panelSearch)
                ),
                "CATALOG_ITEMS" to ItemsPortContent(listBox, listHeight, this, metrics, root, candidate, columns, gridBounds),
                "CATALOG_NOTICE" to object : UiExternalContent {
                    override fun prepare(context: UiContentPreparation): UiContentLease {
                        heading(context, I18n.text("catalog.affixPolicy"))
                        return UiContentLease.passive(context.budget.height)
                    }
                },
                // The close port acts only while this tree is the live, input-accepting one.
                "CATALOG_CLOSE" to BackButtonPortContent(root, this, candidate)
            ))
            // The plan must carry compiled geometry and page bounds; checkNotNull throws
            // otherwise, and the catch below cleans up.
            val geometry: UiGeometryCompilation = checkNotNull(layout.element.geometry)
            val pageBounds = checkNotNull(layout.element.pageBounds)
            val pageCustom = Global.getSettings()
                .createCustom(pageBounds.width, pageBounds.height, null)
            root.addComponent(pageCustom)
                .inTL(pageBounds.x, pageBounds.y)
            // Active while the browser is open and this root is either prepared or published, so
            // the ports can mount before panel is assigned.
            val treeOwner = CatalogTreeOwner(this, root)
            val tree = try {
                MountedUiTree.prepareGeometry(
                    pageCustom,
                    geometry.budget,
                    geometry,
                    treeOwner,
                    UiTreeDriveMode.NATIVE,
                    ports,
                    null
                )
            } catch (error: UiTreeMountException) {
                // The partial mount's cleanup handle is stored so that clearPreparing in the catch
                // below closes it.
                preparingTree = error.cleanup
                throw error
            }
                .let(::UiTreeHandle)
            candidate.element = tree
            preparingTree = candidate.element
            // A refused publish aborts the build, leaving this tree in preparingTree for cleanup.
            check(tree.publishPrepared()) {
                "weapon_catalog_publish_refused"
            }
            // Commit point: panel and pageTree switch to the new tree, and the preparing fields
            // clear, only after a successful publish.
            panel = root
            pageTree = candidate.element
            preparingRoot = null
            preparingTree = null

            // Replaces the closure prepareSource installed, so later source rebuilds rebind the
            // whole tree structure.
            rebuildSource = CatalogSourceUpdate(candidate)
            updateResults = CatalogResultsUpdate(this, root, candidate)
            // Re-measures the plan each frame while active; the frame lambda and the closures read
            // the new plan through the box.
            updatePresentation = {
                if (active(this, root, candidate)) layout.element = measure(window, metrics, groups)
            }
            observe("catalog-size-filters", mapOf(
                "bounds" to levelBox,
                "cells" to levelCells
            ))
            observe("catalog-built", mapOf(
                "itemGeometryOwner" to "compiled-uniform-tracks",
                "assembly" to "shared-ui-tree",
                "rootIdentity" to tree.identity(),
                "pageBounds" to pageBounds, "side" to side.name, "total" to catalog.size, "filtered" to filterResult.size,
                "columns" to columns.element, "size" to size?.name,
                "selectedMods" to state.selectedSourceModIds.toList(),
                "selectedDesigns" to state.selectedDesignTypes.toList(),
                "designGroups" to state.knownDesignGroups.size,
                "source" to layout.element.source, "sidebar" to layout.element.sidebar,
                "notice" to layout.element.cells.getValue("notice"),
                "coordinateSpace" to "catalog-local-top-left",
                "filters" to layout.element.filters,
                "filterContentHeight" to layout.element.filterContentHeight,
                "filterContentWidth" to layout.element.filterContentWidth,
                "filterDescriptions" to layout.element.filterWork.descriptions,
                "filterCompilations" to layout.element.filterWork.compilations,
                "filterScrollRequired" to (
                    layout.element.filterContentHeight > layout.element.filters.height + 0.5f
                ),
                "sourceRowHeight" to layout.element.sourceRowHeight,
                "sourceGap" to layout.element.sourceGap,
                "filterGroups" to layout.element.sections,
                "sourceTree" to SourceBrowserLayout.measure(
                    layout.element.source,
                    layout.element.sourceRowHeight,
                    layout.element.sourceGap,
                    layout.element.sourceRowHeight,
                    true
                )?.tree,
                "list" to mapOf(
                    "x" to listBox.x, "y" to listTop,
                    "width" to listBox.width, "height" to listHeight
                ),
                "grid" to checkNotNull(gridBounds.element)
            ))
        } catch (error: Throwable) {
            // Cleanup errors are attached to the original error, which is the one rethrown.
            runCatching { clearPreparing() }.exceptionOrNull()?.let {
                if (it !== error) error.addSuppressed(it)
            }
            throw error
        }
    }

}
