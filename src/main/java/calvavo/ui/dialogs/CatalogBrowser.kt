/*
 * Shows a catalog request as a dialog with a filter sidebar, a source tree and a scrolling grid of
 * item cards; the chosen entry id becomes the selection, or the entry is passed to a callback
 * instead. The host drives it through advance, render and processInput. advance does a full
 * rebuild on the first pass, when the anchoring surface is resized and when the locale changes;
 * otherwise it only refreshes results or filter presentation through closures that build installs.
 * build assembles a new root in the preparing fields and swaps it in only after its UI tree
 * publishes, so a failed build leaves the old root running and clearPreparing disposes the partial
 * one. close releases everything, keeping the first error and suppressing later ones.
 */
package calvavo.ui.dialogs

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.ScrollPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI

import java.lang.ref.WeakReference

import calvavo.api.dialogs.CatalogEntry
import calvavo.api.dialogs.CatalogGroup
import calvavo.api.dialogs.CatalogItemValue
import calvavo.api.dialogs.CatalogRequest
import calvavo.api.dialogs.DialogContent
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiTreeAction
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDriveMode
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiTreeMountException
import calvavo.api.ui.UiTreeOwner
import calvavo.api.ui.UiUpdateStatus
import calvavo.api.ui.UiVisibility
import calvavo.catalog.CatalogSession
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.NativeWingCatalogItem
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.sources.ModSource
import calvavo.sources.SourceCatalogs
import calvavo.sources.SourceChoices
import calvavo.sources.SourceClassification
import calvavo.ui.controls.CatalogSpecItem
import calvavo.ui.controls.FilterRegionControl
import calvavo.ui.controls.ModSourceTree
import calvavo.ui.controls.MountedUiTree
import calvavo.ui.controls.RangeControl
import calvavo.ui.input.CloseActionHost
import calvavo.ui.layout.CatalogItemLayout
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.GameWindowLayout
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.Typography

/**
 * Dialog content whose String selection is the id of the chosen entry; it stays null when a choose
 * callback receives entries instead.
 */
class CatalogBrowser(
    internal val request: CatalogRequest,
    surface: UIComponentAPI? = null,
    private val choose: ((CatalogEntry) -> Unit)? = null
) : DialogContent<String> {
    /**
     * Held weakly. Once set, a cleared reference or a fully transparent surface makes advance
     * close the dialog. With no surface, the size comes from the game window and the root is never
     * repositioned.
     */
    private val surfaceRef = surface?.let(::WeakReference)
    /**
     * NaN never equals a real width, so the first advance with a surface always counts as a resize
     * and triggers a build.
     */
    private var surfaceWidth = Float.NaN
    private var surfaceHeight = Float.NaN
    /**
     * Root offset relative to the surface, taken from the layout plan; advance reapplies it every
     * frame so the root follows the surface.
     */
    private var frame: LayoutRect? = null

    private val nodeId = "catalog-api"

    /**
     * Source tree expansion overrides keyed by node id. A missing key means the caller's default.
     * Toggling stores the negation of the effective value, so a default of true with no entry
     * stores false.
     */
    internal val expansion = mutableMapOf<String, Boolean>()
    internal val session = CatalogSession(request)
    private val state = session.state

    internal var root: CustomPanelAPI? = null
    private var pageTree: UiTreeHandle? = null
    /**
     * Resources of a build still in progress. build refuses to start while any of them is
     * non-null, and they are cleared only after a successful swap or by clearPreparing.
     */
    internal var preparingRoot: CustomPanelAPI? = null
    /**
     * True only while CatalogSurface.create runs, when the new root cannot be reached yet; close
     * reports that case as an error.
     */
    private var creatingRoot = false
    private var preparingRegion: FilterRegionControl? = null
    private var preparingTree: UiTreeHandle? = null
    internal var tree: ModSourceTree? = null
    private var filterRegion: FilterRegionControl? = null
    internal var scroller: ScrollPanelAPI? = null
    /**
     * Last item scroll position. It is restored onto the new scroller after a rebuild and reset to
     * 0 when results change.
     */
    internal var offset = 0f
    /**
     * Starts true so that the first advance builds.
     */
    internal var dirty = true
    private var contentLocale = I18n.locale
    /**
     * These closures are installed by build and capture that build's root, region and tree. They
     * are null before the first build and after close.
     */
    private var updatePresentation: (() -> Unit)? = null
    private var sourceDirty = false
    private var sourceRefresh: (() -> Unit)? = null
    internal var visibleRefresh: (() -> Unit)? = null
    private var updateResults: (() -> Unit)? = null
    /**
     * The entry list the items lease last published; updateResults compares it with the current
     * filter output to skip needless refreshes.
     */
    internal var displayedEntries: List<CatalogEntry>? = null
    private var selectedId: String? = null
    internal var closed = false
    /**
     * Gets a check for whether the dialog is still open and a callback that marks it closed.
     */
    internal val closeAction = CloseActionHost({ !closed }, { closed = true })
    /**
     * Formatted values per entry id, the font they were measured in, and the widest of them. They
     * are recomputed after a locale change, and the width also when the body font changes.
     */
    private var cachedValues: Map<String, String>? = null
    private var valueFont: String? = null
    private var maximumValueWidth = 0f
    /**
     * Computed at construction. Computing it also fills session state with source names and design
     * groups.
     */
    private var sources = prepareSources()

    override val selection: String?
        get() = selectedId

    override val isClosed: Boolean
        get() = closed

    /**
     * Entries that the current filters exclude are ignored. With a callback the dialog stays open;
     * without one, the id is stored and the end of advance closes the dialog.
     */
    internal fun select(entry: CatalogEntry) {
        if (session.filtered().none { it.id == entry.id }) return
        if (choose == null) selectedId = entry.id else choose.invoke(entry)
    }

    /**
     * With a root present, the next advance sends the new results through updateResults instead of
     * doing a full rebuild.
     */
    internal fun resultsChanged() {
        offset = 0f
        scroller?.yOffset = 0f
        dirty = true
    }

    /**
     * A fixed vanilla source comes first, followed by mod sources classified from each entry's
     * document. Every source name is registered in the session input, and design groups are
     * recorded from the entries' makers against designs read from the request's catalog paths.
     */
    private fun prepareSources(): List<ModSource> = UiPerformance.measure(
        owner = this,
        panel = "catalog",
        operation = UiPerformance.Operation.CATALOG_PREPARE,
        context = { mapOf("candidates" to request.entries.size) }
    ) {
        val docs = request.entries.map { it.document.value }
        val vanillaId = "__calvavo_vanilla__"
        (listOf(ModSource(vanillaId, I18n.text("source.vanilla"))) +
            SourceClassification.mods(
                docs.map { SourceClassification.Spec(it.modId, it.modName) }
            ))
                .onEach { state.input.knownModSources[it.id] = it.name }
                .also {
                    // A null primary path is dropped and duplicate paths are read once. A catalog
                    // that fails to load adds no designs and does not abort preparation.
                    val evidence = (listOfNotNull(request.designCatalogPath) +
                        request.additionalDesignCatalogPaths)
                        .distinct()
                        .flatMap { path ->
                            runCatching { SourceCatalogs.sourceCatalog(path).designs }.getOrElse { emptyList() }
                        }
                    // Each branch id maps to its entry ids and its label. A later branch with the
                    // same id overwrites an earlier one.
                    SourceCatalogs.pickerDesignBranchesWithSources(docs.map { it.maker }, evidence).forEach { branch ->
                        state.knownDesignGroups[branch.id] = branch.entries.map { it.id }
                        state.knownDesignGroupNames[branch.id] = branch.label
                    }
                }
        }

    /**
     * Order per frame: close handling, surface check, presentation or results refresh or full
     * rebuild, repositioning, source refresh, child advance, card window refresh, then closing
     * when a selection was made.
     */
    override fun advance(amount: Float) {
        closeAction.advance(amount)
        if (closed) return
        UiPerformance.measure(
            owner = this,
            panel = "catalog",
            operation = UiPerformance.Operation.CATALOG_ADVANCE,
            context = { mapOf("candidates" to request.entries.size) }
        ) {
            val surface = surfaceRef?.get()
            // A surface that was given but is now gone or invisible ends the dialog before any
            // rebuild work.
            if (surfaceRef != null && (surface == null || surface.opacity <= 0f)) {
                close()
                return@measure
            }
            // Compared with the size recorded at the last successful build.
            val resized = surface != null &&
                (surface.position.width != surfaceWidth || surface.position.height != surfaceHeight)
            val localeChanged = contentLocale != I18n.locale
            // Skipped when a full rebuild follows anyway, since build recomputes the presentation
            // itself.
            if (root != null && !resized && !localeChanged) updatePresentation?.invoke()
            // dirty is cleared before the work starts, so a resultsChanged raised during this pass
            // schedules another one.
            if (dirty || resized || localeChanged) {
                dirty = false
                UiPerformance.measure(
                    owner = this,
                    panel = "catalog",
                    operation = UiPerformance.Operation.CATALOG_BUILD,
                    context = { mapOf("candidates" to request.entries.size) }
                ) {
                    // A full rebuild is needed when there is no root yet, on a resize or on a
                    // locale change; anything else only swaps the result ports.
                    if (root == null || resized || localeChanged) {
                        // Formatted values, measured widths and source names are all localized, so
                        // all three are dropped.
                        if (localeChanged) {
                            cachedValues = null
                            valueFont = null
                            sources = prepareSources()
                        }
                        build()
                        contentLocale = I18n.locale
                    } else checkNotNull(updateResults).invoke()
                }
            }
            // frame is relative, so the absolute root position follows the surface each frame.
            if (surface != null) {
                frame?.let { measured ->
                    root?.position?.setLocation(surface.position.x + measured.x, surface.position.y + measured.y)
                }
            }
            // The region only raises the flag; the tree is rebuilt here, at most once per frame.
            if (sourceDirty) {
                sourceDirty = false
                sourceRefresh?.invoke()
            }
            UiPerformance.measure(
                owner = this,
                panel = "catalog",
                operation = UiPerformance.Operation.CATALOG_CHILD_ADVANCE
            ) { root?.advance(amount) }
            // Remounts cards only when scrolling has moved the visible window.
            visibleRefresh?.invoke()
            // A selection made during this frame's child advance closes the dialog once the frame
            // ends.
            if (selectedId != null) closed = true
        }
    }

    override fun render() {
        if (!closed) UiPerformance.measure(
            owner = this,
            panel = "catalog",
            operation = UiPerformance.Operation.CATALOG_RENDER
        ) { root?.render(1f) }
    }

    /**
     * closeAction sees the events first; if it closes the dialog, the panel tree does not receive
     * them.
     */
    override fun processInput(events: List<InputEventAPI>) {
        UiPerformance.measure(
            owner = this,
            panel = "catalog",
            operation = UiPerformance.Operation.CATALOG_INPUT
        ) {
            closeAction.processInput(events)
            if (!closed) root?.processInput(events)
        }
    }

    /**
     * Releases the partial region, then the tree, then the root's inputs, each in its own attempt
     * so one failure does not skip the rest. The first error is rethrown and later distinct ones
     * are suppressed onto it.
     */
    internal fun clearPreparing() {
        var failure: Throwable? = null
        fun attempt(action: () -> Unit) {
            try {
                action()
            } catch (error: Throwable) {
                if (failure == null) {
                    failure = error
                } else if (failure !== error) {
                    failure!!.addSuppressed(error)
                }
            }
        }
        attempt {
            preparingRegion?.close()
            preparingRegion = null
        }
        attempt {
            preparingTree?.close()
            preparingTree = null
        }
        attempt {
            preparingRoot?.let(NativePanelTree::cancelInputs)
            // preparingRoot is kept when any step failed, so build's precondition keeps blocking
            // new builds.
            if (failure == null) preparingRoot = null
        }
        failure?.let { throw it }
    }

    /**
     * closed is set first, so every ownership guard in the build closures turns false at once. The
     * remaining steps run in attempts, so each resource still gets released.
     */
    override fun close() {
        closed = true
        // Being here while CatalogSurface.create runs means the root it will return cannot be
        // released, so an error is seeded that close throws after all other cleanup.
        var failure: Throwable? = if (creatingRoot) IllegalStateException("catalog_root_factory_pending") else null
        fun attempt(action: () -> Unit) {
            try {
                action()
            } catch (error: Throwable) {
                if (failure == null) {
                    failure = error
                } else if (failure !== error) {
                    failure!!.addSuppressed(error)
                }
            }
        }
        attempt { closeAction.cancelInput() }
        // The scroll position is saved before the tree reference is dropped below.
        attempt { tree?.saveScroll() }
        attempt { clearPreparing() }
        attempt {
            filterRegion?.close()
            filterRegion = null
        }
        attempt {
            pageTree?.close()
            pageTree = null
        }
        attempt {
            root?.let(NativePanelTree::cancelInputs)
            // The root is kept when an earlier step failed, mirroring clearPreparing.
            if (failure == null) root = null
        }
        tree = null
        scroller = null
        sourceRefresh = null
        visibleRefresh = null
        updateResults = null
        updatePresentation = null
        state.input.searchFocused = false
        state.sourceBrowse.editor.searchFocused = false
        // The session closes only when everything else was released without error.
        if (failure == null) attempt { session.close() }
        cachedValues = null
        valueFont = null
        UiPerformance.flush(this, "catalog")
        failure?.let { throw it }
    }

    /**
     * Measures sizes and values, plans the layout, creates a root, builds the filter region and
     * the UI tree against it, publishes, then swaps the new parts in and installs the per-frame
     * closures. Any throwable after root creation goes through clearPreparing.
     */
    private fun build() {
        check(preparingRoot == null && preparingTree == null && preparingRegion == null) {
            "catalog_cleanup_pending"
        }
        tree?.saveScroll()
        // Only finite, non-negative scroll offsets are carried into the rebuild.
        scroller?.yOffset?.takeIf(Float::isFinite)?.takeIf { it >= 0f }?.let { offset = it }
        val gameWindow = GameWindowLayout.resolve(Global.getSettings())
        val surface = surfaceRef?.get()
        // Without a surface, the game window size is used.
        val w = surface?.position?.width ?: gameWindow.width
        val h = surface?.position?.height ?: gameWindow.height
        val metrics = ResponsiveMetrics.forScreen(w, h)
        val declaredGroups = request.groups
        // Values are formatted once per locale and reused across resize rebuilds.
        val values = cachedValues ?: UiPerformance.measure(
            owner = this,
            panel = "catalog",
            operation = UiPerformance.Operation.CATALOG_VALUES,
            context = { mapOf("candidates" to request.entries.size) }
        ) {
            request.entries.associate { it.id to CatalogSpecItem.value(it, request.presentation) }
        }.also { cachedValues = it }
        val currentValueFont = Typography.font("body")
        // A resize with the same font reuses the cached width. With no entries, the width is 0.
        if (valueFont != currentValueFont) {
            maximumValueWidth = UiPerformance.measure(
                owner = this,
                panel = "catalog",
                operation = UiPerformance.Operation.CATALOG_VALUES,
                context = { mapOf("values" to values.size) }
            ) {
                values.values.maxOfOrNull { Global.getSettings().computeStringWidth(it, Typography.font("body")) } ?: 0f
            }
            valueFont = currentValueFont
        }
        // Cards must fit the widest value plus half the content gap.
        val itemMinimum = CatalogItemLayout.minimumWidth(
            maximumValueWidth,
            metrics.contentGap / 2f
        )
        // A var because updatePresentation replaces it. The closure passed to create below reads
        // the variable, so it sees later plans.
        var plan = buildMeasure(w, h, metrics, this, itemMinimum, buildPresentation(this, declaredGroups))
        val nextRoot = try {
            creatingRoot = true
            CatalogSurface.create(plan.frame) { plan.frame }
        } finally {
            creatingRoot = false
        }
        // If the dialog closed during creation, close releases this root through clearPreparing
        // and the check aborts the build.
        preparingRoot = nextRoot
        if (closed) close()
        check(!closed) { "catalog_preparation_retired" }
        // Stays null until mounting succeeds, so the input guards below reject input during
        // preparation.
        var nextTree: UiTreeHandle? = null
        try {
        // Set by the search port and used as the region's budget envelope.
        var regionContext: UiContentPreparation? = null
        // Option indices refer to the list returned by buildOptions, so selection and choice map
        // back to the same option ids.
        val bindings = declaredGroups.map { group ->
            val options = buildOptions(group)
            FilterRegionControl.Group(
                    "choice:${group.id}",
                    group.title,
                    options.map { it.label },
                    { selected -> session.selected(group.id, options[selected].id) },
                    { selected ->
                        session.choose(group.id, options[selected].id)
                        resultsChanged()
                    },
                enabled = group.enabledWhen.takeIf(Map<*, *>::isNotEmpty)?.let { { session.groupEnabled(group.id) } }
            )
        } + if (request.rangeFilter) {
            listOf(
                FilterRegionControl.Group(
                    "range",
                    null,
                    listOf(I18n.text("filters.range")),
                    { false },
                    { },
                    { filters, section, context ->
                        val bounds = section.buttons.single()
                        RangeControl(
                            filters.panel,
                            bounds.width,
                            bounds.height,
                            state,
                            true,
                            metrics,
                            { !closed && root === nextRoot && nextTree?.acceptsInput() == true },
                            { context.isContentActive() },
                            changed = { resultsChanged() }
                        ).also { control ->
                            context.deferCleanup("range-input", AutoCloseable { control.cancelInput() })
                            control.panel.position.inTL(bounds.x, bounds.y)
                        }
                    }
                )
            )
        } else {
            emptyList()
        }
        val nextRegion = FilterRegionControl(
            nextRoot,
            nextRoot,
            plan,
            state,
            metrics,
            sources,
            nodeId,
            bindings,
            {
                // The clear action resets every filter in the session and scrolls back to the top.
                session.clear()
                resultsChanged()
            },
            { sourceDirty = true },
            { resultsChanged() },
            { id, default -> expansion[id] ?: default },
            { id, default -> expansion[id] = !(expansion[id] ?: default) },
            canInteract = { !closed && root === nextRoot && nextTree?.acceptsInput() == true },
        ).also { preparingRegion = it }
        // Measured variant used during preparation; after the swap it is replaced by a plain
        // refresh.
        sourceRefresh = {
            val rows = SourceChoices.visibleRows(
                state,
                sources,
                nodeId,
                { id -> expansion[id] ?: false }
            )
            UiPerformance.measure(this, "catalog", UiPerformance.Operation.SOURCE_TREE_REBUILD,
                { mapOf("candidates" to request.entries.size, "rows" to rows) },
                {
                    nextRegion.refreshSources()
                    tree = nextRegion.tree
                })
        }
        // Any source change flagged before this point is covered by the new build.
        sourceDirty = false

        // Used only for the build log; the ports filter again when they prepare.
        val entries = UiPerformance.measure(
            owner = this,
            panel = "catalog",
            operation = UiPerformance.Operation.CATALOG_FILTER,
            context = { mapOf("candidates" to request.entries.size) }
        ) { session.filtered() }
        val itemGap = metrics.contentGap / 2f
        // Native content heights are needed only when some entry shows hull, hullmod or blueprint
        // details, or when values are credits.
        val hasItemDetails = request.entries.any {
            it.nativeHull != null ||
                it.nativeHullmod != null ||
                it.blueprintCategory != null
        }
        val nativeHeights = if (
            hasItemDetails ||
            request.presentation.itemValue == CatalogItemValue.CREDITS
        ) {
            CatalogSpecItem.contentHeights()
        } else {
            null
        }
        // The value row is at least one row tall.
        val itemValueHeight = maxOf(metrics.rowHeight, nativeHeights?.second ?: 0f)
        val baseItemHeight = maxOf(
            CatalogLayout.itemHeight(metrics.rowHeight),
            nativeHeights?.let {
                CatalogItemLayout.minimumHeight(it.first, itemValueHeight, itemGap)
            } ?: 0f
        )
        // Credits add a value row plus two gaps: a 20 value height with a gap of 5 gives 30.
        val creditValueExtra = if (
            request.presentation.itemValue == CatalogItemValue.CREDITS
        ) {
            itemValueHeight + itemGap * 2f
        } else {
            0f
        }
        // When weapons are present, cards fit the base item height plus the credit row.
        val visualItemHeight = if (request.entries.any { it.nativeWeapon != null }) {
            maxOf(CatalogLayout.itemHeight(metrics.rowHeight) + creditValueExtra, baseItemHeight)
        } else {
            baseItemHeight
        }
        // Filled when the items lease publishes; read only for the log.
        var publishedItemColumns = 0

        // Builds a scroll list sized to the plan and lays the filtered entries out on a uniform
        // grid. Only cards in the visible window are mounted. Cards are kept by entry id for the
        // lease's lifetime, so scrolling back reuses them.
        fun prepareItems(context: UiContentPreparation): UiContentLease {
            val itemEntries = session.filtered()
            var cardHeight = visualItemHeight
            val parent = context.surface
            var activeCards: List<CustomPanelAPI>? = null
            val list = Global.getSettings().createCustom(plan.items.width, plan.items.height, null)
            parent.addComponent(list).inTL(0f, 0f)
            val scroll = NativeControls.scrollContent(list, plan.items.width, plan.items.height)
            // The column count is chosen so that each card is at least itemMinimum wide.
            val columns = CatalogLayout.fittedColumns(scroll.contentWidth, metrics.contentGap / 2f, itemMinimum)
            // With a content width of 600, a gap of 5 and 3 columns, each card is (600 - 10) / 3 ≈
            // 196.7 wide.
            val wingWidth = (scroll.contentWidth - itemGap * (columns - 1)) / columns
            // The first wing preview is built up front so its height can size every card.
            var firstWing = itemEntries.firstOrNull { it.nativeWing != null }?.let {
                it.id to NativeWingCatalogItem.create(it.nativeWing!!, wingWidth)
            }
            // A tall wing preview raises the height of every card, so the grid stays uniform.
            firstWing?.let { cardHeight = maxOf(cardHeight, it.second.height + creditValueExtra) }
            val grid = CatalogLayout.grid(
                scroll.contentWidth,
                metrics.rowHeight,
                itemGap,
                itemEntries.size,
                columns,
                cardHeight
            )
            // The host stays at least one row tall when no entries match.
            val host = Global.getSettings().createCustom(
                scroll.contentWidth,
                maxOf(metrics.rowHeight, grid.rect.height),
                null
            )
            NativeControls.addMeasuredCustom(scroll.element, host)
            var range: IntRange? = null
            var mounted: CustomPanelAPI? = null
            val retained = LinkedHashMap<String, CustomPanelAPI>()
            // The first refresh only mounts; later ones also record the scroll position into
            // offset for the next rebuild.
            var positioned = false
            // Mounts only the cards inside the visible scroll window.
            val refreshWindow: () -> Unit = {
                val top = scroll.scroller?.yOffset ?: 0f
                if (positioned) offset = top
                val window = CatalogLayout.visibleRange(itemEntries.size, columns, cardHeight, itemGap, top, plan.items.height)
                if (window != range && !closed && (root === nextRoot || preparingRoot === nextRoot)) {
                    range = window
                    // The whole layer is replaced instead of diffed; cards kept from earlier are
                    // added to the new layer.
                    mounted?.let(host::removeComponent)
                    val layer = Global.getSettings().createCustom(host.position.width, host.position.height, null)
                    host.addComponent(layer).inTL(0f, 0f)
                    mounted = layer
                    activeCards = window.map { index ->
                        val entry = itemEntries[index]
                        val cell = grid.cell(index)
                        val card = retained.getOrPut(entry.id) {
                            CatalogSpecItem.create(
                                entry,
                                values[entry.id].orEmpty(),
                                cell.width,
                                cardHeight,
                                itemValueHeight,
                                creditValueExtra,
                                metrics,
                                firstWing?.takeIf { it.first == entry.id }?.second
                            ) { select(entry) }
                        }
                        layer.addComponent(card).inTL(cell.x, cell.y)
                        card
                    }
                    // Cleared after the first mount, so later windows build their own previews.
                    firstWing = null
                }
            }
            NativeControls.attach(list, scroll)
            // The saved offset is restored before the first window is computed.
            scroll.scroller?.yOffset = offset
            refreshWindow()
            positioned = true
            // publish makes this list the dialog's live scroller and refresher. close detaches the
            // refresher only if it is still this one.
            return object : UiContentLease {
                override val contentHeight: Float = context.budget.height

                override fun published() {
                    scroller = scroll.scroller
                    visibleRefresh = refreshWindow
                    displayedEntries = itemEntries
                    publishedItemColumns = columns
                }

                override fun close() {
                    activeCards = null
                    if (visibleRefresh === refreshWindow) visibleRefresh = null
                }
            }
        }

        // Maps the port names used by the tree geometry to content factories.
        val componentPorts = UiTreeBindings(
            mapOf(
                "CATALOG_TITLE" to UiExternalContent { buildHeading(it, request.title); UiContentLease.passive(it.budget.height) },
                "CATALOG_SEARCH" to UiExternalContent { context ->
                    regionContext = context
                    nextRegion.prepareSearchPort(context)
                },
                "CATALOG_FILTERS" to nextRegion.filterBinding(),
                "CATALOG_SOURCE" to nextRegion.sourceBinding(),
                "CATALOG_ITEMS" to UiExternalContent { prepareItems(it) },
                "CATALOG_NOTICE" to UiExternalContent {
                    buildHeading(it, I18n.text("catalog.count", "count" to session.filtered().size))
                    UiContentLease.passive(it.budget.height)
                },
                "CATALOG_CLOSE" to CatalogBrowserBackPort(nextRoot, this@CatalogBrowser)
            )
        )
        // The plan must carry geometry and page bounds, or the build fails.
        val geometry = checkNotNull(plan.geometry)
        val compiledPageBounds = checkNotNull(plan.pageBounds)
        val pageHost = Global.getSettings().createCustom(
            compiledPageBounds.width,
            compiledPageBounds.height,
            null
        )
        nextRoot.addComponent(pageHost).inTL(compiledPageBounds.x, compiledPageBounds.y)
        // On a mount failure, the partial tree's cleanup handle is stored so that the catch below
        // releases it.
        nextTree = try {
            MountedUiTree.prepareGeometry(
                pageHost,
                geometry.budget,
                geometry,
                object : UiTreeOwner {
                    // Content stays active while its root is current or still being prepared.
                    override fun isContentActive(): Boolean =
                        !closed && (root === nextRoot || preparingRoot === nextRoot)
                    override fun action(value: UiTreeAction) {
                        // This tree is expected to raise no actions.
                        error("catalog_has_no_tree_actions")
                    }
                },
                UiTreeDriveMode.NATIVE,
                componentPorts,
                null
            ).let(::UiTreeHandle)
        } catch (error: UiTreeMountException) {
            preparingTree = error.cleanup
            throw error
        }
        preparingTree = nextTree
        // Publishing must succeed before anything of the old build is released.
        check(nextTree.publishPrepared()) { "catalog_publish_refused" }
        filterRegion?.close()
        pageTree?.close()
        root?.let(NativePanelTree::cancelInputs)
        // close may have run during publishing; in that case the swap is abandoned.
        check(!closed) { "catalog_preparation_retired" }
        root = nextRoot
        pageTree = nextTree
        filterRegion = nextRegion
        tree = nextRegion.tree
        nextRegion.bindSourceOwner(nextTree)

        // Refreshes the item and count ports only when the filtered list differs from what was
        // published. Any status other than APPLIED fails.
        updateResults = {
            check(!closed && root === nextRoot) { "catalog_owner_retired" }
            val mounted = checkNotNull(nextTree)
            if (displayedEntries != session.filtered()) {
                val status = mounted.updateContents(setOf("CATALOG_ITEMS", "CATALOG_NOTICE"))
                check(status == UiUpdateStatus.APPLIED) { "catalog_results_update_failed:$status" }
                RFDebugLog.event(
                    "catalog",
                    "results_updated",
                    mapOf(
                        "filtered" to session.filtered().size,
                        "rootIdentity" to mounted.identity(),
                        "editorRetained" to true
                    )
                )
            }
        }
        // Recomputes filter group visibility. When it differs, the layout is measured again with
        // the same size and metrics, and the region and tree geometry are updated in place.
        updatePresentation = {
            val presentation = buildPresentation(this, declaredGroups)
            if (presentation.map { it.id to it.visibility } != plan.sections.map { it.id to it.visibility }) {
                plan = buildMeasure(w, h, metrics, this, itemMinimum, presentation)
                val ports = UiTreeBindings(
                    componentPorts.external + ("CATALOG_FILTERS" to nextRegion.filterBinding(plan, bindings)),
                    componentPorts.managed,
                )
                checkNotNull(nextTree).updateGeometry(
                    checkNotNull(plan.geometry),
                    setOf("CATALOG_FILTERS", "CATALOG_SOURCE"),
                    ports,
                )
            }
        }
        sourceRefresh = { nextRegion.refreshSources() }
        // Ownership has moved to root, pageTree and filterRegion.
        preparingRoot = null
        preparingTree = null
        preparingRegion = null
        frame = plan.frame
        // Recording the size keeps the next advance from seeing a resize.
        surfaceWidth = w
        surfaceHeight = h
        RFDebugLog.event(
            "dialog-api",
            "catalog-built",
            mapOf(
                "itemGeometryOwner" to "compiled-uniform-tracks",
                "total" to request.entries.size,
                "assembly" to "shared-ui-tree",
                "rootIdentity" to nextTree.identity(),
                "pageBounds" to compiledPageBounds,
                "filtered" to entries.size,
                "groups" to request.groups.size,
                "source" to plan.source,
                "items" to plan.items,
                "sidebar" to request.presentation.sidebar,
                "shipValue" to request.presentation.shipValue,
                "columns" to publishedItemColumns,
                "itemValue" to request.presentation.itemValue,
                "quotedPrices" to request.presentation.credits.size,
                "itemGeometryOwner" to "ui-tree-catalog-item",
                "itemInputOwner" to "catalog-items-lease",
                "blueprints" to request.entries.count { it.blueprintCategory != null },
                "itemMinimumWidth" to itemMinimum,
                "cardHeight" to visualItemHeight,
                "filterDescriptions" to plan.filterWork.descriptions,
                "filterCompilations" to plan.filterWork.compilations,
                "identityHeight" to nativeHeights?.first,
                "valueHeight" to itemValueHeight,
                "backgroundGeometry" to "live-root-position",
                "frame" to plan.frame
            )
        )
        } catch (error: Throwable) {
            // A cleanup error is suppressed onto the original, so the build's own failure is what
            // propagates.
            try {
                clearPreparing()
            } catch (cleanupError: Throwable) {
                if (cleanupError !== error) error.addSuppressed(cleanupError)
            }
            throw error
        }
    }

    internal companion object {

        /**
         * A declared group shows only when the session marks it active and at least one option is
         * visible. The range group shows while the range filter is active.
         */
        private fun buildPresentation(
            browser: CatalogBrowser,
            declaredGroups: List<CatalogGroup>
        ): List<CatalogLayout.FilterGroup> {
            val active = browser.session.activeGroups().map { it.id }.toSet()
            return declaredGroups.map { group ->
                CatalogLayout.FilterGroup(
                    buildOptions(group).map { it.label },
                    group.title,
                    id = "choice:${group.id}",
                    visibility = if (active.contains(group.id) && group.options.any { it.visible }) {
                        UiVisibility.VISIBLE
                    } else {
                        UiVisibility.COLLAPSED
                    }
                )
            } + if (browser.request.rangeFilter) listOf(
                CatalogLayout.FilterGroup(
                    listOf(I18n.text("filters.range")),
                    range = true,
                    id = "range",
                    visibility = if (browser.session.rangeFilterActive()) UiVisibility.VISIBLE else UiVisibility.COLLAPSED
                )
            ) else emptyList()
        }

        /**
         * Measures with body font widths. Cards are widened by the sidebar's scrollbar gutter and
         * content inset.
         */
        private fun buildMeasure(
            w: Float,
            h: Float,
            metrics: ResponsiveMetrics,
            browser: CatalogBrowser,
            itemMinimum: Float,
            groups: List<CatalogLayout.FilterGroup>
        ) =
            CatalogLayout.browser(
                width = w,
                height = h,
                metrics = metrics,
                groups = groups,
                measureHeading = { Global.getSettings().computeStringWidth(it, Typography.font("body")) },
                closeText = I18n.text("catalog.close"),
                sidebarSide = browser.request.presentation.sidebar,
                itemMinimumWidth = itemMinimum +
                    LayoutDefinitions.sidebarScrollbarGutter +
                    LayoutDefinitions.sidebarScrollContentInset,
                measureText = { Global.getSettings().computeStringWidth(it, Typography.font("body")) }
            )

        /**
         * Visible options, or all options when none are visible.
         */
        private fun buildOptions(group: CatalogGroup) = group.options.filter { it.visible }.ifEmpty { group.options }

        /**
         * The heading fills the port's whole budget.
         */
        private fun buildHeading(context: UiContentPreparation, text: String) {
                context.surface.createUIElement(context.budget.width, context.budget.height, false).also {
                    NativeControls.heading(it, text)
                    context.surface.addUIElement(it).inTL(0f, 0f)
                }
        }

        /**
         * A rectangle at the origin, sized to the port's budget.
         */
        internal fun buildBounds(context: UiContentPreparation) = LayoutRect(0f, 0f, context.budget.width, context.budget.height)

    }
}
