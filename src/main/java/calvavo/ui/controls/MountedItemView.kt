/*
 * Shows an item snapshot inside a host panel, either as card panels in a scrolling content panel
 * or as a native collection table, and passes clicks on items to an owner as item actions. The
 * companion's mount builds the view and attaches its panel to the host, re-checking at each step
 * that the preparation is still current. After that, update, resize, restoreScroll and the
 * availability setters change the presentation, and the host calls advance every frame. A click is
 * checked and deferred through the input session, held as the single pending action, and delivered
 * to the owner only in the next advance. A generation counter, and the paused, failed, preparing
 * and closed flags, decide whether any work or input may proceed.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.math.max
import calvavo.api.diagnostics.DiagnosticContext
import calvavo.api.diagnostics.DiagnosticEventRef
import calvavo.api.ui.ItemAction
import calvavo.api.ui.ItemActionKind
import calvavo.api.ui.ItemCard
import calvavo.api.ui.ItemMarker
import calvavo.api.ui.ItemPresentation
import calvavo.api.ui.ItemPresentationMeasure
import calvavo.api.ui.ItemScrollPolicy
import calvavo.api.ui.ItemScrollState
import calvavo.api.ui.ItemSnapshot
import calvavo.api.ui.ItemTable
import calvavo.api.ui.ItemViewHandle
import calvavo.api.ui.ItemViewMountException
import calvavo.api.ui.ItemViewOwner
import calvavo.api.ui.SecondaryActivation
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiInputAdmission
import calvavo.api.ui.UiUpdateStatus
import calvavo.diagnostics.RFDebugLog
import calvavo.game.ui.NativeCollectionTable
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativeLayerOrder
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.contains
import calvavo.localization.I18n
import calvavo.ui.input.InputSession
import calvavo.ui.input.InputSubmission
import calvavo.ui.input.UiSurfacePart
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.ItemTableLayout
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.MeasuredItemGrid
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.SidebarLayout

/**
 * Mounted collection view that paints an item snapshot either as native cards inside a
 * scroll surface or as a native table, and forwards item actions to its owner.
 */
class MountedItemView private constructor(
    private val host: UIPanelAPI,
    private var budget: UiBudget,
    initial: ItemSnapshot,
    private var owner: ItemViewOwner?,
    private val secondary: SecondaryActivation,
    private val singleColumn: Boolean,
    private var diagnostics: DiagnosticContext?,
    private val fitTextRows: Boolean,
    private var contentActive: (() -> Boolean)?,
    private val presentation: ItemPresentation,
    private val callerPresentation: Boolean,
    private var table: ItemTable?,
) : BaseCustomUIPanelPlugin(), UiSurfacePart {
    /**
     * The thread that constructs the view. Every public entry point compares the current thread
     * with it: mutators fail through check, while update, resize, restoreScroll and updateMarkers
     * return WRONG_THREAD instead.
     */
    private val thread = Thread.currentThread()
    /**
     * Holds the current snapshot. It also converts between pixel offsets and ItemScrollState
     * anchors, so scroll position survives a change of grid.
     */
    private val model = ItemCollectionModel(initial)
    /**
     * Computed once from the screen size when the view is constructed. Resize changes the budget
     * but never recomputes these metrics.
     */
    private val metrics = ResponsiveMetrics.forScreen(
        Global.getSettings().screenWidth,
        Global.getSettings().screenHeight,
    )
    private val gap = metrics.buttonGap
    /**
     * Maps each item key to its card binding and that card's input overlay. After a paint it holds
     * only the cards in the visible row range. The linked map keeps them in insertion order.
     */
    private val cells = linkedMapOf<String, Pair<ItemCardBinding, CustomPanelAPI>>()
    /**
     * The live table in table mode. It stays null in card mode.
     */
    private var tableContent: NativeCollectionTable? = null
    /**
     * A table under construction, set through the create callback and cleared once that table
     * becomes tableContent. While it is set, deactivate and close reach it too.
     */
    private var tableStaging: NativeCollectionTable? = null
    /**
     * Stays NaN until the first table is built. Update reuses the last table's row height and gap
     * to rebuild the uniform table grid before paintTable runs.
     */
    private var tableRowHeight = Float.NaN
    private var tableRowGap = 0f
    private var columns = 1
    /**
     * Card measurements by key, reused while the dataset and content width stay the same and a
     * card's appearance has not changed.
     */
    private var measured: Map<String, MeasuredCard> = emptyMap()
    private lateinit var grid: MeasuredItemGrid
    /**
     * The cache key for measureGrid is this field together with the dataset, width and viewport
     * fields below. The -1 and NaN starting values can never match a real snapshot or budget, so
     * the first measurement always runs.
     */
    private var measureRevision = -1L
    private var measureDataset = ""
    private var measureWidth = Float.NaN
    private var measureViewportWidth = Float.NaN
    private var measureViewportHeight = Float.NaN
    /**
     * Set only in fit-text mode: the single-column content height at the full viewport width, used
     * to decide whether a scrollbar gutter is needed.
     */
    private var naturalHeightAtFullWidth: Float? = null
    /**
     * Vertical scroll position in content pixels. Paint clamps it to the scrollable range.
     */
    private var offset = 0f
    /**
     * At most one accepted action waits here until the next advance delivers it to the owner.
     */
    private var pending: InputSubmission<ItemAction>? = null
    /**
     * Increases whenever input, data, layout or activity changes. Deferred actions record it and
     * are dropped at delivery if it has moved on.
     */
    private var generation = 0L
    private var paused = false
    private var failed = false
    private var closed = false
    /**
     * Keeps the first failure recorded since the last successful reactivate or close. Later
     * failures are logged but do not replace it.
     */
    internal var failureReference: DiagnosticEventRef? = null
        private set
    /**
     * True only while close is running. It lets cancelInput tell a cancel that arrives during
     * cleanup from a real request.
     */
    private var closing = false
    /**
     * Paint skips its work when the revision and offset both match the last paint. NaN never
     * equals itself, so the first paint can never be skipped.
     */
    private var paintRevision = -1L
    private var paintOffset = Float.NaN
    /**
     * The "no matches" paragraph. It is created once per content panel and shown or hidden through
     * its opacity.
     */
    private var emptyTip: TooltipMakerAPI? = null
    private var inputEnabled = true
    private var visible = true
    /**
     * Set while a presentation change is running. It makes re-entrant preparation fail and holds
     * input back as WITHHELD.
     */
    private var preparing = false
    /**
     * The attached scroll surface is reused across paints. scrollInvalid forces a rebuild after a
     * failed attach, and scrollMounted forces a new attach after resize.
     */
    private var scrollMounted = false
    private var scrollInvalid = false
    lateinit var panel: CustomPanelAPI
        private set
    private lateinit var scroll: NativeControls.ScrollContent
    private lateinit var content: CustomPanelAPI

    /**
     * onAccept keeps only the first action admitted before advance runs. Any further action is
     * discarded until pending is cleared.
     */
    private val input = InputSession<ItemAction>(
        enqueue = { if (pending == null) pending = it },
        available = { inputAdmission() == UiInputAdmission.ALLOWED },
    )

    /** Blocks delivery without closing or detaching unrelated state-machine ownership. */
    var isEnabled: Boolean
        get() = !closed && inputEnabled
        set(value) {
            // Changing this raises the generation and drops pending, so actions already queued
            // under the old state are never delivered.
            check(Thread.currentThread() == thread)
            if (closed || inputEnabled == value) return
            inputEnabled = value
            generation += 1
            pending = null
            // Pushes the new enabled state to every card and to the table; any failure there marks
            // the view failed and is rethrown.
            synchronizeAvailability()
            event("availability", reason = "enabled")
        }

    /** Removes the presentation from hit testing and painting while preserving its owner. */
    var isVisible: Boolean
        get() = !closed && visible
        set(value) {
            // Hiding sets the panel's opacity to 0 rather than detaching it, so the owner and the
            // mounted tree stay as they are.
            check(Thread.currentThread() == thread)
            if (closed || visible == value) return
            visible = value
            generation += 1
            pending = null
            try {
                panel.opacity = if (visible) 1f else 0f
                synchronizeAvailability()
            } catch (error: Throwable) {
                // A failure here is recorded and marks the view failed before it is rethrown.
                // advance then stops until reactivate.
                failed = true
                recordFailure(error)
                event("failed", reason = "availability")
                throw error
            }
            event("availability", reason = "visible")
        }

    /**
     * Logs every failure with the diagnostics context, but keeps the first returned reference in
     * failureReference.
     */
    private fun recordFailure(error: Throwable) {
        val observed = RFDebugLog.componentFailure(
            feature = "item_view",
            panel = "items",
            lifecycle = RFDebugLog.lifecycle(this, "items"),
            error = error,
            context = diagnostics,
        )
        if (failureReference == null) failureReference = observed
    }
    private fun synchronizeAvailability() {
        // A failed view skips this work; reactivate rebuilds its state.
        if (failed) return
        val failures = cells.values.mapNotNull { binding ->
            runCatching {
                binding.first.setEnabled(inputEnabled)
                // While hidden, each card receives a NaN pointer position in place of the last
                // real one.
                if (!visible) binding.first.observePointer(Float.NaN, Float.NaN)
            }.exceptionOrNull()
        }
        // The table is re-projected with the current snapshot, the enabled flag and the qualified
        // state, so it changes along with the cards.
        val tableFailure = runCatching {
            tableContent?.project(model.snapshot, inputEnabled, qualified())
        }.exceptionOrNull()
        val allFailures = failures + listOfNotNull(tableFailure)
        // Every card is attempted before anything is thrown. The first failure is thrown and the
        // rest are attached as suppressed.
        val first = allFailures.firstOrNull() ?: return
        failed = true
        for (suppressed in allFailures.drop(1)) {
            // Throwable.addSuppressed rejects self-suppression, hence the identity check.
            if (suppressed !== first) first.addSuppressed(suppressed)
        }
        recordFailure(first)
        event("failed", reason = "availability")
        throw first
    }

    private data class MeasuredCard(
        val source: ItemCard,
        val plan: ItemPresentationMeasure,
    )

    /**
     * Local state can only block or withhold input. Final admission is combined with the owner's
     * answer, and a missing or throwing owner counts as BLOCKED.
     */
    internal fun inputAdmission(): UiInputAdmission {
        if (closed || paused || failed || !inputEnabled || !visible) {
            return UiInputAdmission.BLOCKED
        }
        return runCatching {
            UiInputAdmission.combine(
                if (preparing) UiInputAdmission.WITHHELD else UiInputAdmission.ALLOWED,
                owner?.inputAdmission() ?: UiInputAdmission.BLOCKED,
            )
        }.getOrDefault(UiInputAdmission.BLOCKED)
    }

    /**
     * Stricter than admission: input must be ALLOWED, the panel must exist, the owner must report
     * active content, and the panel must still sit under the host. Any exception makes the answer
     * false.
     */
    internal fun qualified(): Boolean =
        inputAdmission() == UiInputAdmission.ALLOWED &&
            ::panel.isInitialized &&
            runCatching { owner?.isContentActive() == true && NativePanelTree.isMountedUnder(host, panel) }
                .getOrDefault(false)

    internal fun hasActiveContent(): Boolean {
        if (closed || paused || failed || !::panel.isInitialized) return false
        return runCatching {
            // The == binds tighter than the elvis operator. So a supplied contentActive lambda
            // wins, and otherwise the owner must return exactly true.
            val active = contentActive?.invoke() ?: owner?.isContentActive() == true
            active && NativePanelTree.isMountedUnder(host, panel)
        }.getOrDefault(false)
    }

    /**
     * Emits one diagnostic record describing the current mode, counts, measurements and flags. The
     * outcome is "failure" whenever the failed flag is set, whatever the action is.
     */
    private fun event(action: String, reason: String = "owner") {
        RFDebugLog.diagnostic(
            feature = "item_view",
            panel = "items",
            lifecycle = RFDebugLog.lifecycle(this, "items"),
            target = "collection",
            phase = action,
            status = if (failed) "failure" else "success",
            reason = reason,
            fields = mapOf(
                "revision" to model.snapshot.revision,
                "items" to model.snapshot.items.size,
                "richTooltipRows" to if (table != null) {
                    // The tooltip, favourite and background row counts apply only to tables. Card
                    // mode reports 0 for them.
                    model.snapshot.items.count { it.tooltip?.content != null }
                } else 0,
                "tooltipOwnership" to if (table != null) {
                    "native-row-scoped-revision"
                } else "not-applicable",
                "tableFavoriteRows" to if (table != null) {
                    model.snapshot.items.count { it.tableFavorite }
                } else 0,
                "tableSurface" to (table?.appearance?.surface != null),
                "tableHeader" to (table?.appearance?.showHeader ?: false),
                "tableBackgroundRows" to if (table != null) {
                    model.snapshot.items.count { it.tableBackground != null }
                } else 0,
                "tablePanelPreparation" to if (table != null) {
                    "final-button-panel-positions"
                } else "not-applicable",
                "tableInputRoute" to if (table != null) {
                    "native-scroll-before-row-commands"
                } else "not-applicable",
                "tableEmptyTextPlacement" to if (table != null) {
                    "measured-body"
                } else "not-applicable",
                "mounted" to if (table != null) tableContent?.snapshot?.items?.size
                    else cells.size,
                "columns" to if (::grid.isInitialized) grid.columns else 0,
                "rows" to if (::grid.isInitialized) grid.rowCount else 0,
                "contentHeight" to if (::grid.isInitialized) grid.height else null,
                "viewportWidth" to budget.width,
                "viewportHeight" to budget.height,
                "measuredRevision" to measureRevision.takeIf { it >= 0L },
                "measuredViewportWidth" to measureViewportWidth.takeIf {
                    it.isFinite()
                },
                "measuredViewportHeight" to measureViewportHeight.takeIf {
                    it.isFinite()
                },
                "contentWidth" to measureWidth.takeIf { it.isFinite() },
                "gutterWidth" to measureWidth
                    .takeIf { it.isFinite() }
                    ?.let { measureViewportWidth - it },
                "scrollPolicy" to when {
                    // Reports which scroll policy applies: table mode takes precedence over
                    // fit-text mode, and the reserved gutter is the default.
                    table != null -> "native-table-body"
                    fitTextRows -> "auto-text-rows"
                    else -> "reserved-gutter"
                },
                "naturalHeightAtFullWidth" to naturalHeightAtFullWidth,
                "overflowRequested" to naturalHeightAtFullWidth?.let {
                    // Uses a half-pixel tolerance. With a viewport height of 400, a natural height
                    // of 400.6 reports an overflow, while 400.4 does not.
                    it > measureViewportHeight + 0.5f
                },
                "nativeScrollerAvailable" to when {
                    table != null -> tableContent != null
                    ::scroll.isInitialized -> scroll.scroller != null
                    else -> null
                },
                "preparing" to preparing,
                "rootReturned" to ::panel.isInitialized,
                "scrollRoot" to when {
                    table != null -> "native-table"
                    ::scroll.isInitialized -> scroll.rootKind
                    else -> "unreturned"
                },
                "nativeScrollFailure" to (if (::scroll.isInitialized) scroll.mountFailureReason else null),
                "presentation" to when {
                    table != null -> "native-table"
                    callerPresentation -> "caller"
                    else -> "native-card"
                },
                "geometryOwner" to "compiled-row-tracks",
                "tableColumns" to tableContent?.definition?.columns?.size,
                "tableSortColumn" to tableContent?.definition?.sortColumn,
                "tableDescending" to tableContent?.definition?.descending,
                "requestedTableColumns" to table?.columns?.size,
                "enabled" to inputEnabled,
                "visible" to visible,
                "active" to (!paused && !closed && !failed),
            ),
            context = diagnostics,
        )
    }

    /**
     * Fit-text mode uses the auto scroll content and the other modes use the fixed-gutter one.
     * extent defaults to the viewport height, and paint passes the full content height when it
     * rebuilds.
     */
    private fun prepareScroll(
        value: UiBudget,
        extent: Float = value.height,
    ): NativeControls.ScrollContent =
        if (fitTextRows) {
            NativeControls.autoScrollContent(
                panel = panel,
                width = value.width,
                height = value.height,
                preferredContentHeight = extent,
            )
        } else {
            NativeControls.scrollContent(
                panel = panel,
                width = value.width,
                height = value.height,
                preferredContentHeight = extent,
            )
        }

    /**
     * Returns an anchor for the current position. In table mode the table's own offset is read
     * only if the table shows the current revision, and otherwise the last stored offset is used.
     * In card mode the grid is remeasured first, so the anchor matches the current snapshot, and a
     * missing scroller falls back to the stored offset.
     */
    fun saveScroll(): ItemScrollState {
        check(Thread.currentThread() == thread)
        check(!closed)
        tableContent?.let {
            if (paintRevision == model.snapshot.revision) offset = it.offset()
            return model.anchor(offset, grid)
        }
        measureGrid()
        return model.anchor((scroll.scroller?.yOffset ?: offset).coerceAtLeast(0f), grid)
    }

    fun restoreScroll(value: ItemScrollState): UiUpdateStatus {
        if (Thread.currentThread() != thread) return UiUpdateStatus.WRONG_THREAD
        if (closed || owner == null) return UiUpdateStatus.CLOSED
        // An anchor is meaningful only within the dataset it was taken from.
        if (value.datasetId != model.snapshot.datasetId) return UiUpdateStatus.STALE
        try {
            preparePresentation {
                if (table != null) {
                    val leaf = checkNotNull(tableContent)
                    // Table rows share one height, so the grid built by paintTable is enough to
                    // turn the anchor back into an offset.
                    offset = model.offset(value, grid)
                    leaf.offset(offset)
                } else {
                    // The grid is measured before the anchor is resolved, because resolving
                    // depends on the current cell heights; paint then moves the scroller.
                    measureGrid()
                    ensurePresentationCurrent()
                    offset = model.offset(value, grid)
                    paint()
                    ensurePresentationCurrent()
                }
            }
        } catch (error: Throwable) {
            // A failed restore marks the view failed and rethrows; advance then stops until
            // reactivate.
            recordFailure(error)
            failed = true
            event("failed", reason = "restore")
            throw error
        }
        return UiUpdateStatus.APPLIED
    }

    /**
     * Composes a candidate scroll surface and content panel for the new budget before
     * retiring the current cells.
     */
    fun resize(value: UiBudget): UiUpdateStatus {
        // Returns statuses for thread, closed and budget problems, but an out-of-bounds budget
        // fails the require instead. For example, on a host 800 wide, x 100 with width 700 is
        // accepted and width 701 is not.
        if (Thread.currentThread() != thread) return UiUpdateStatus.WRONG_THREAD
        if (closed || owner == null) return UiUpdateStatus.CLOSED
        require(
            value.x + value.width <= host.position.width &&
                value.y + value.height <= host.position.height,
        )
        check(!preparing) { "item_reentrant_preparation" }

        // Each composition step calls this, so a close during resize aborts the rest of the work.
        fun ensureCurrent() {
            check(owner != null && !closed) { "item_resize_retired" }
        }

        table?.let { definition ->
            if (runCatching { ItemTableLayout.columns(definition, value.width) }.isFailure) {
                return UiUpdateStatus.BUDGET_UNAVAILABLE
            }
            return try {
                preparePresentation {
                    // The anchor is taken before the budget changes, so it describes the old
                    // layout.
                    val target = saveScroll()
                    generation += 1L
                    pending = null
                    budget = value
                    panel.position.setSize(value.width, value.height)
                    panel.position.inTL(value.x, value.y)
                    // Passing the anchor skips paintTable's early return, so the table is
                    // re-projected or rebuilt for the new size.
                    paintTable(target)
                }
                event("resized")
                UiUpdateStatus.APPLIED
            } catch (error: Throwable) {
                // Table resize failures are recorded and reported as FAILED rather than thrown.
                recordFailure(error)
                failed = true
                event("failed", reason = "table_resize")
                UiUpdateStatus.FAILED
            }
        }
        try {
            // Set by hand here rather than through preparePresentation; the finally below always
            // clears it.
            preparing = true
            try {
                val target = saveScroll()
                ensureCurrent()
                generation += 1L
                pending = null
                // The new scroll surface and content panel are built before any old card is
                // closed, so a failure up to here leaves the current cards in place.
                val newScroll = prepareScroll(value)
                ensureCurrent()
                val newContent = Global.getSettings()
                    .createCustom(newScroll.contentWidth, value.height, null)
                ensureCurrent()
                NativeControls.addMeasuredCustom(newScroll.element, newContent)
                ensureCurrent()

                // The old cards live inside the old content panel, so all of them are closed and
                // rebuilt against the new one.
                cells.values.forEach { it.first.close() }
                ensureCurrent()
                cells.clear()
                scroll.unmount(panel)
                ensureCurrent()
                scroll = newScroll
                content = newContent
                budget = value
                // The new surface has not been attached yet. Clearing scrollMounted makes the next
                // paint attach it.
                scrollInvalid = false
                panel.position.setSize(value.width, value.height)
                ensureCurrent()
                panel.position.inTL(value.x, value.y)
                ensureCurrent()
                scrollMounted = false
                // The grid is remeasured against the new content width before the saved anchor is
                // turned into an offset for it.
                measureGrid()
                offset = model.offset(target, grid)
                // The old paragraph belonged to the discarded content panel. The -1 revision
                // forces a full paint.
                emptyTip = null
                paintRevision = -1L
                // A paused or failed view keeps its new surface unpainted; reactivate paints it
                // later.
                if (!paused && !failed) paint()
                ensureCurrent()
            } finally {
                preparing = false
            }
            event("resized")
        } catch (error: Throwable) {
            recordFailure(error)
            failed = true
            // If the view was closed during the resize, the cleanup is finished here. Any error
            // from that cleanup is attached to the original error.
            if (owner == null) {
                runCatching { close() }.exceptionOrNull()?.let(error::addSuppressed)
            }
            event("failed", reason = "resize")
            return UiUpdateStatus.FAILED
        }
        return UiUpdateStatus.APPLIED
    }

    /**
     * Applies a new snapshot and, optionally, a new table definition. Statuses cover thread,
     * lifecycle, stale, budget and mode conflicts, and exceptions inside the presentation step
     * become FAILED.
     */
    fun update(
        next: ItemSnapshot,
        nextTable: ItemTable? = table,
        scrollPolicy: ItemScrollPolicy = ItemScrollPolicy.KEEP_ANCHOR,
    ): UiUpdateStatus {
        if (Thread.currentThread() != thread) return UiUpdateStatus.WRONG_THREAD
        if (closed || owner == null) return UiUpdateStatus.CLOSED
        if (failed) return UiUpdateStatus.FAILED
        check(!preparing) { "item_reentrant_preparation" }
        // The view cannot switch between card and table mode in place; a new mount is needed.
        if ((nextTable == null) != (table == null)) {
            return UiUpdateStatus.REPLACEMENT_REQUIRED
        }
        // Items carrying table cells need a table definition.
        require(
            nextTable != null ||
                callerPresentation ||
                next.items.all { it.cells.isEmpty() },
        ) { "item_table_definition_missing" }
        // A new table definition must validate against the snapshot, keep an appearance with the
        // same creation settings, and fit the current width.
        nextTable?.let {
            it.validate(next)
            table?.appearance?.let { existing ->
                if (!existing.sameCreation(it.appearance)) {
                    return UiUpdateStatus.REPLACEMENT_REQUIRED
                }
            }
            if (runCatching { ItemTableLayout.columns(it, budget.width) }.isFailure) {
                return UiUpdateStatus.BUDGET_UNAVAILABLE
            }
            // A changed table definition in the same dataset needs a strictly newer revision. For
            // example, a new column set at revision 7 against a current revision 7 is STALE.
            if (!it.same(table) &&
                next.datasetId == model.snapshot.datasetId &&
                next.revision <= model.snapshot.revision
            ) return UiUpdateStatus.STALE
        }
        return try {
            val status = preparePresentation {
                // Read before model.update, because the model holds the new snapshot afterwards.
                val replaceDataset = next.datasetId != model.snapshot.datasetId
                // The anchor is saved under the old snapshot. model.update returns a status
                // together with the anchor to restore.
                val result = model.update(next, saveScroll())
                ensurePresentationCurrent()
                if (result.first != UiUpdateStatus.APPLIED) return@preparePresentation result.first
                // Applied data makes older queued actions obsolete.
                generation += 1L
                pending = null
                if (table != null) {
                    table = nextTable
                    // Table rows use the row height and gap from the last built table. paintTable
                    // replaces this grid whenever it builds a new table.
                    grid = MeasuredItemGrid(
                        width = budget.width,
                        heights = List(next.items.size) { tableRowHeight },
                        columns = 1,
                        gap = tableRowGap,
                    )
                    // START discards the preserved anchor, so the offset comes from a null state.
                    val targetState = if (scrollPolicy == ItemScrollPolicy.START) null else result.second
                    offset = model.offset(targetState, grid)
                    if (!paused && !failed) paintTable()
                    return@preparePresentation UiUpdateStatus.APPLIED
                }
                // Cards are keyed by item key only, so a new dataset closes every card. A key that
                // also appears in the new dataset therefore cannot keep an old binding.
                if (replaceDataset) {
                    cells.values.forEach {
                        it.first.close()
                        ensurePresentationCurrent()
                    }
                    cells.clear()
                    paintRevision = -1L
                }
                measureGrid()
                ensurePresentationCurrent()
                val targetState = if (scrollPolicy == ItemScrollPolicy.START) null else result.second
                offset = model.offset(targetState, grid)
                if (!paused && !failed) paint()
                ensurePresentationCurrent()
                UiUpdateStatus.APPLIED
            }
            if (status == UiUpdateStatus.APPLIED) event("updated")
            status
        } catch (error: Throwable) {
            recordFailure(error)
            failed = true
            event("failed", reason = "presentation")
            UiUpdateStatus.FAILED
        }
    }

    /**
     * Rebuilds the snapshot with one item's markers and selection changed and sends it through
     * update, using the caller's revision, the current table and KEEP_ANCHOR.
     */
    fun updateMarkers(
        key: String,
        values: List<ItemMarker>,
        selected: Boolean,
        revision: Long,
    ): UiUpdateStatus {
        if (Thread.currentThread() != thread) return UiUpdateStatus.WRONG_THREAD
        if (closed) return UiUpdateStatus.CLOSED
        // A key that is no longer present returns STALE without touching the model.
        if (model.snapshot.items.none { it.key == key }) return UiUpdateStatus.STALE
        val datasetId = model.snapshot.datasetId
        val items = model.snapshot.items.map {
            if (it.key == key) it.withMarkers(values, selected) else it
        }
        return update(ItemSnapshot(datasetId, revision, items))
    }

    fun deactivate() {
        check(Thread.currentThread() == thread)
        if (closed) return
        // Pausing makes advance skip all work until reactivate. The generation bump also
        // invalidates any deferred action.
        paused = true
        generation += 1L
        pending = null
        // Every card and table leaf is deactivated before anything is thrown. The first failure is
        // thrown and the rest are suppressed.
        val failures = cells.values.mapNotNull {
            runCatching { it.first.deactivate() }.exceptionOrNull()
        }.toMutableList()
        listOfNotNull(tableContent, tableStaging).forEach { leaf ->
            runCatching { leaf.active(false) }.exceptionOrNull()?.let(failures::add)
        }
        val first = failures.firstOrNull() ?: return
        failed = true
        for (suppressed in failures.drop(1)) {
            if (suppressed !== first) first.addSuppressed(suppressed)
        }
        recordFailure(first)
        event("failed", reason = "deactivate")
        throw first
    }

    /**
     * Resumes a paused or failed view. A failed view first throws away its cards and tables, so
     * paint rebuilds them from the model.
     */
    fun reactivate() {
        check(Thread.currentThread() == thread)
        if (closed || owner == null) return
        generation += 1L
        pending = null
        try {
            preparePresentation {
                if (failed) {
                    cells.values.forEach {
                        it.first.close()
                        ensurePresentationCurrent()
                    }
                    cells.clear()
                }
                // With tableContent null, paintTable cannot reuse anything and creates a fresh
                // table.
                if (failed) {
                    tableStaging?.close()
                    tableStaging = null
                    tableContent?.close()
                    tableContent = null
                }
                paused = false
                failed = false
                // Only cards kept from a non-failed pause reach this point, since a failed view
                // cleared them above.
                cells.values.forEach {
                    it.first.reactivate()
                    ensurePresentationCurrent()
                }
                // Forces a full repaint even if the revision and offset look unchanged.
                paintRevision = -1L
                paint()
                ensurePresentationCurrent()
                // Re-applies visibility, since the rebuilt content is painted while the panel
                // opacity may still reflect the earlier state.
                panel.opacity = if (visible) 1f else 0f
                ensurePresentationCurrent()
            }
            // Cleared only after the rebuild succeeded. A failure keeps the new reference instead.
            failureReference = null
        } catch (error: Throwable) {
            recordFailure(error)
            failed = true
            event("failed", reason = "resume")
            throw error
        }
    }

    /**
     * Builds an action stamped with the current dataset, revision and modifier keys. Its delivery
     * is deferred with a guard that is checked again when the input session releases it.
     */
    private fun queue(
        card: ItemCard,
        kind: ItemActionKind,
        event: InputEventAPI,
        member: () -> Boolean,
    ) {
        if (!qualified()) return
        // If the generation changes before delivery, for example through an update, a resize or
        // deactivate, the action is dropped.
        val expectedGeneration = generation
        val action = ItemAction(
            key = card.key,
            datasetId = model.snapshot.datasetId,
            revision = model.snapshot.revision,
            kind = kind,
            shift = event.isShiftDown,
            ctrl = event.isCtrlDown,
            alt = event.isAltDown,
        )
        input.defer(action) {
            generation == expectedGeneration &&
                model.accepts(action, table) &&
                member()
        }
    }

    /**
     * Does the same for table rows, but checks acceptance and membership now as well as at
     * delivery. The Boolean tells the table whether the action was handed to the input session.
     */
    internal fun queueTable(
        key: String,
        kind: ItemActionKind,
        event: InputEventAPI,
        member: () -> Boolean,
    ): Boolean {
        if (!qualified()) return false
        val expectedGeneration = generation
        val action = ItemAction(
            key = key,
            datasetId = model.snapshot.datasetId,
            revision = model.snapshot.revision,
            kind = kind,
            shift = event.isShiftDown,
            ctrl = event.isCtrlDown,
            alt = event.isAltDown,
        )
        return model.accepts(action, table) &&
            member() &&
            input.defer(action) {
                generation == expectedGeneration &&
                    model.accepts(action, table) &&
                    member()
            }
    }

    /**
     * Creates a transparent panel over a card that turns mouse presses inside the view into
     * actions for that card.
     */
    private fun inputPanel(binding: ItemCardBinding, key: String): CustomPanelAPI {
        // Stays null until the overlay panel exists. Until then the membership check rejects every
        // event for this card.
        var preparedOverlay: CustomPanelAPI? = null
        val plugin = object : BaseCustomUIPanelPlugin(), UiSurfacePart {
            // Set when the overlay's input is cancelled; the overlay then ignores all later
            // events.
            private var retired = false

            override fun cancelInput() {
                retired = true
            }

            override fun processInput(events: List<InputEventAPI>) {
                if (retired || !qualified() || !inputPanelMember(binding, preparedOverlay)) return
                // Disabled or removed items drop the whole event batch.
                val card = model.entry(key)?.takeIf { it.enabled } ?: return
                try {
                    for (event in events) {
                        // Every unconsumed mouse event updates the card's pointer state, even
                        // outside the card, before the hit test.
                        if (!event.isConsumed && event.isMouseEvent) {
                            binding.observePointer(event.x, event.y)
                        }
                        val insideInput = contains(this@MountedItemView.panel, event.x, event.y)
                        // Only presses inside both the view panel and this card count, so a card
                        // that extends beyond the scroll viewport cannot react outside it.
                        if (event.isConsumed || !insideInput ||
                            !contains(binding.panel, event.x, event.y)
                        ) continue
                        // With SHIFT_LEFT, a plain left press activates and shift plus left press
                        // is secondary. With any other setting, every left press activates, and a
                        // right press is secondary only under RIGHT.
                        val kind = when {
                            event.isLMBDownEvent &&
                                (
                                    secondary != SecondaryActivation.SHIFT_LEFT ||
                                        !event.isShiftDown
                                ) ->
                                ItemActionKind.ACTIVATE
                            event.isLMBDownEvent && event.isShiftDown ->
                                ItemActionKind.SECONDARY
                            event.isRMBDownEvent && secondary == SecondaryActivation.RIGHT ->
                                ItemActionKind.SECONDARY
                            else -> null
                        } ?: continue
                        queue(card, kind, event) { inputPanelMember(binding, preparedOverlay) }
                        // The event is consumed even when queue declines it, because this card was
                        // hit.
                        event.consume()
                    }
                } catch (error: Throwable) {
                    // Errors are recorded without being rethrown. The failed flag then stops
                    // advance on the next frame.
                    failed = true
                    pending = null
                    recordFailure(error)
                    event("failed", reason = "visual_projection")
                }
            }

            // Uses the UiSurfacePart layer priority for the overlay.
            override val layerPriority: Int get() = super<UiSurfacePart>.layerPriority
        }
        val surface = Global.getSettings().createCustom(
            binding.panel.position.width,
            binding.panel.position.height,
            plugin,
        )
        ensurePresentationCurrent()
        preparedOverlay = surface
        // Placed at the card's origin; paint sizes it to the cell bounds and moves it to the
        // foreground.
        binding.panel.addComponent(surface).inTL(0f, 0f)
        return surface
    }

    // The overlay still belongs to the binding only while it is a direct child of the card panel.
    private fun inputPanelMember(binding: ItemCardBinding, overlay: CustomPanelAPI?): Boolean =
        binding.acceptsInput() &&
            overlay != null &&
            NativePanelTree.isDirectChild(binding.panel, overlay)

    /**
     * Paints the visible cards in card mode and hands table mode to paintTable. It measures, makes
     * sure a scroll surface of the right size is attached, clamps the offset, drops cards outside
     * the visible range, and creates or updates the visible ones.
     */
    private fun paint() {
        if (table != null) {
            paintTable()
            return
        }
        // Nothing changed since the last paint.
        if (paintRevision == model.snapshot.revision && paintOffset == offset) return
        measureGrid()
        val contentWidth = measureWidth
        // Content is never shorter than the viewport. For example, a grid 250 high in a viewport
        // 400 high gives content 400 high.
        val contentHeight = max(budget.height, grid.height)
        // The existing surface is reused only if it is valid and exactly matches the content size.
        // Otherwise it is rebuilt, and because cards live inside the old content panel they are
        // closed first.
        val reusableScroll = {
            !scrollInvalid &&
                scroll.contentHeight == contentHeight &&
                scroll.contentWidth == contentWidth
        }()
        if (!reusableScroll) {
            cells.values.forEach {
                it.first.close()
                ensurePresentationCurrent()
            }
            cells.clear()
            scroll.unmount(panel)
            scrollMounted = false
            ensurePresentationCurrent()
            val newScroll = prepareScroll(budget, contentHeight)
            ensurePresentationCurrent()
            val newContent = Global.getSettings().createCustom(
                newScroll.contentWidth,
                contentHeight,
                null,
            )
            ensurePresentationCurrent()
            NativeControls.addMeasuredCustom(newScroll.element, newContent)
            ensurePresentationCurrent()
            scroll = newScroll
            content = newContent
            emptyTip = null
            scrollInvalid = false
        }
        content.position.setSize(contentWidth, contentHeight)
        // The scroll element is told the full content height.
        scroll.element.setHeightSoFar(contentHeight)
        ensurePresentationCurrent()
        // Attaches the surface once. A failed attach marks it invalid, so the next paint builds a
        // new one.
        if (!scrollMounted) {
            try {
                NativeControls.attach(panel, scroll)
                scroll.requireMounted(panel)
                scrollMounted = true
            } catch (error: Throwable) {
                scrollInvalid = true
                throw error
            }
        }
        ensurePresentationCurrent()
        // Example: content 1000 high and viewport 400 high allows offsets from 0 to 600, so 750
        // becomes 600.
        offset = offset.coerceIn(0f, max(0f, contentHeight - budget.height))
        scroll.scroller?.yOffset = offset

        // Only cards whose rows intersect the viewport are mounted; retained holds their keys.
        val visible = grid.visibleRange(offset, budget.height)
        val retained = visible.map { model.snapshot.items[it].key }.toSet()
        // The paragraph is added once, the first time the snapshot is empty, and is then toggled
        // by opacity.
        if (model.snapshot.items.isEmpty() && emptyTip == null) {
            val api = content.createUIElement(contentWidth, metrics.rowHeight, false)
            NativeControls.paragraph(api, I18n.text("catalog.noMatches"))
            content.addUIElement(api).inTL(0f, 0f)
            emptyTip = api
            ensurePresentationCurrent()
        }
        emptyTip?.opacity = if (model.snapshot.items.isEmpty()) 1f else 0f
        // Keys are collected before removal so the map is not changed while it is being iterated.
        cells.keys.filter { it !in retained }.toList().forEach { key ->
            val stale = cells.getValue(key)
            stale.first.close()
            ensurePresentationCurrent()
            cells.remove(key)
        }
        visible.forEach { index ->
            val card = model.snapshot.items[index]
            val bounds = grid.cell(index)
            // A card is created only the first time its key becomes visible. Later paints update
            // the existing binding.
            val cell = cells[card.key] ?: run {
                val created = ItemCardBinding(
                    content,
                    bounds,
                    { qualified() },
                    { hasActiveContent() },
                    presentation,
                    { cells[card.key] = it to panel },
                )
                ensurePresentationCurrent()
                val plugin = Pair(created, inputPanel(created, card.key))
                cells[card.key] = plugin
                ensurePresentationCurrent()
                plugin
            }
            // Positions are reapplied on every paint, because remeasuring can move a card's cell.
            cell.first.panel.position.inTL(bounds.x, bounds.y)
            cell.first.setEnabled(inputEnabled)
            ensurePresentationCurrent()
            // The card receives the measurement plan computed for the current width. APPLIED and
            // UNCHANGED are both fine, FAILED throws the card's own error, and any other status
            // throws.
            val update = cell.first.update(
                value = card,
                nextRevision = model.snapshot.revision,
                measured = measured.getValue(card.key).plan,
                arrangedHeight = bounds.height,
            )
            when (update) {
                UiUpdateStatus.APPLIED, UiUpdateStatus.UNCHANGED -> Unit
                UiUpdateStatus.FAILED -> {
                    throw cell.first.failure ?: IllegalStateException(
                        "item_content_update_failed",
                    )
                }
                else -> error("item_content_update_failed:$update")
            }
            ensurePresentationCurrent()
            cell.second.position.setSize(bounds.width, bounds.height)
            // Keeps the input overlay above the card content so presses reach the overlay.
            NativeLayerOrder.orderLocalChildren(
                host = cell.first.panel,
                components = listOf(cell.second),
            )
            ensurePresentationCurrent()
        }
        paintRevision = model.snapshot.revision
        paintOffset = offset
    }

    /**
     * Paints the table. It returns early if nothing changed, re-projects the existing table if
     * only row data changed, and otherwise builds a replacement before closing the old one.
     */
    private fun paintTable(anchor: ItemScrollState? = null) {
        val definition = checkNotNull(table)
        val current = tableContent
        // The early return needs no anchor, the painted revision, the identical definition
        // instance and the same budget size.
        if (anchor == null && paintRevision == model.snapshot.revision &&
            current != null &&
            current.definition === definition &&
            current.budget.width == budget.width &&
            current.budget.height == budget.height
        ) return
        // The existing table is kept when the structure and size match and every row has the same
        // table content pairwise, even if the revision differs.
        val contentReusable = current != null &&
            current.definition.samePresentationStructure(definition) &&
            current.budget.width == budget.width &&
            current.budget.height == budget.height &&
            current.snapshot.datasetId == model.snapshot.datasetId &&
            current.snapshot.items.size == model.snapshot.items.size &&
            current.snapshot.items.zip(model.snapshot.items)
                .all { (left, right) -> left.tableContentSame(right) }
        if (contentReusable) {
            // Re-projects only when the revision moved. A call with an anchor alone just
            // repositions.
            if (paintRevision != model.snapshot.revision) {
                current!!.project(
                    snapshot = model.snapshot,
                    enabled = inputEnabled,
                    active = qualified(),
                    appearance = definition.appearance,
                )
            }
            val targetOffset = anchor?.let { model.offset(it, grid) } ?: offset
            current!!.offset(targetOffset)
            paintRevision = model.snapshot.revision
            return
        }
        // The anchor is taken from the old grid before it is replaced, so the new table opens at
        // the same logical position.
        val preserved = anchor ?: {
            if (::grid.isInitialized) model.anchor(offset, grid) else null
        }()
        val next = NativeCollectionTable.create(
            panel,
            UiBudget(0f, 0f, budget.width, budget.height),
            definition,
            model.snapshot,
            { tableStaging = it },
            { qualified() },
            { inputAdmission() },
            {
                // The table's own activity test mirrors hasActiveContent without the failed check.
                owner != null && !closed && !paused &&
                    (contentActive?.invoke() ?: owner?.isContentActive() == true) &&
                    NativePanelTree.isMountedUnder(host, panel)
            },
            secondary,
            { key, kind, event, member -> queueTable(key, kind, event, member) },
            { error ->
                failed = true
                // A table input error marks the view failed and drops the pending action without
                // throwing.
                pending = null
                recordFailure(error)
                event("failed", reason = "table_input")
            },
        )
        ensurePresentationCurrent()
        // The old table is closed only after the new one has been created.
        current?.close()
        ensurePresentationCurrent()
        tableContent = next
        tableStaging = null
        // Row height and gap come from the new table. The grid is a single column of equal rows,
        // so a row count of n gives n equal cells.
        tableRowHeight = next.rowHeight
        tableRowGap = next.rowGap
        grid = MeasuredItemGrid(
            width = budget.width,
            heights = List(model.snapshot.items.size) { tableRowHeight },
            columns = 1,
            gap = tableRowGap,
        )
        next.project(model.snapshot, inputEnabled, qualified())
        ensurePresentationCurrent()
        offset = model.offset(preserved, grid)
        next.offset(offset)
        // Published last, after the projection and the offset are in place.
        next.publish()
        ensurePresentationCurrent()
        paintRevision = model.snapshot.revision
    }

    /**
     * Close sets owner to null before anything else, so every step that calls this fails once
     * close has started.
     */
    private fun ensurePresentationCurrent() {
        check(owner != null && !closed) { "item_presentation_retired" }
    }

    /**
     * The inner finally clears preparing before the outer catch runs. The outer catch can then
     * call close, which requires preparing to be false, when the owner was retired during the
     * action.
     */
    private inline fun <T> preparePresentation(action: () -> T): T {
        check(!preparing) { "item_reentrant_preparation" }
        try {
            preparing = true
            try {
                return action()
            } finally {
                preparing = false
            }
        } catch (error: Throwable) {
            if (owner == null) {
                runCatching { close() }.exceptionOrNull()?.let(error::addSuppressed)
            }
            throw error
        }
    }

    /**
     * Computes the column count, cell width, per-card measurements and the grid. It returns early
     * when the same dataset, revision and viewport were measured already; outside fit-text mode
     * the content width must also still match the scroll surface.
     */
    private fun measureGrid() {
        val snapshot = model.snapshot
        if (measureRevision == snapshot.revision && measureDataset == snapshot.datasetId) {
            if (measureViewportWidth == budget.width && measureViewportHeight == budget.height) {
                if (!fitTextRows) {
                    if (measureWidth == scroll.contentWidth) return
                } else return
            }
        }
        // In fit-text mode the rows are first measured at the full viewport width, at least one
        // row high, to learn whether a scrollbar will be needed.
        val naturalHeight = if (fitTextRows) {
            // Fit-text mode requires a single column and text-only items.
            check(singleColumn && snapshot.items.all { it.textOnly }) {
                "item_fit_requires_text_rows"
            }
            val row = metrics.rowHeight
            max(
                row,
                MeasuredItemGrid(
                    width = budget.width,
                    heights = snapshot.items.map {
                        presentation.measure(
                            item = it,
                            width = budget.width,
                        ).height
                    },
                    columns = 1,
                    gap = gap,
                ).height,
            )
        } else {
            null
        }
        // The fixed-gutter modes use the scroll surface's content width. Fit-text mode asks
        // SidebarLayout for a width with or without a scrollbar, using the half-pixel tolerance.
        val availableWidth = when (naturalHeight) {
            null -> scroll.contentWidth
            else -> SidebarLayout.contentWidth(
                viewWidth = budget.width,
                scrollRequired = naturalHeight > budget.height + 0.5f,
            )
        }
        columns = if (singleColumn) {
            1
        } else {
            CatalogLayout.fittedColumns(
                width = availableWidth,
                gap = gap,
                minimum = LayoutDefinitions.targetTestCatalogItemMinimumWidth,
            )
        }
        // Example: width 620, gap 10 and 3 columns give (620 - 20) / 3 = 200 per cell.
        val cellWidth = (availableWidth - gap * (columns - 1)) / columns
        // Earlier measurements count only for the same dataset and width; otherwise every card is
        // measured again.
        val previous = if (
            measureDataset == snapshot.datasetId &&
            measureWidth == availableWidth
        ) measured else emptyMap()
        val next = snapshot.items.associate { card ->
            val old = previous[card.key]
            // A cached plan is reused when the card's appearance matches the card it was measured
            // for.
            card.key to if (old != null && old.source.appearance(card)) {
                old
            } else {
                val height = presentation.measure(
                    item = card,
                    width = cellWidth,
                )
                // The presentation must fill exactly the requested width and return a finite
                // positive height.
                require(height.width == cellWidth && height.height.isFinite() && height.height > 0f) {
                    "item_measurement_budget_mismatch"
                }
                MeasuredCard(card, height)
            }
        }
        val nextGrid = MeasuredItemGrid(
            width = availableWidth,
            heights = snapshot.items.map { next.getValue(it.key).plan.height },
            columns = columns,
            gap = gap,
        )
        // Results are committed only after every card has been measured, so a failed measurement
        // leaves the previous cache as it was.
        measured = next
        grid = nextGrid
        naturalHeightAtFullWidth = naturalHeight
        measureRevision = snapshot.revision
        measureDataset = snapshot.datasetId
        measureWidth = availableWidth
        measureViewportWidth = budget.width
        measureViewportHeight = budget.height
    }

    /**
     * The per-frame driver. It does nothing while the view is preparing, closed, paused or failed.
     * Otherwise it delivers at most one pending action and repaints from the native scroll
     * position.
     */
    override fun advance(amount: Float) {
        if (preparing || closed || paused || failed) return
        if (!qualified()) {
            // An owner that blocks input drops the pending action and turns the table inactive. A
            // failure in that step is recorded, not thrown.
            if (runCatching { owner?.inputAdmission() }.getOrDefault(UiInputAdmission.BLOCKED) == UiInputAdmission.BLOCKED) {
                pending = null
                try {
                    tableContent?.active(false)
                } catch (error: Throwable) {
                    recordFailure(error)
                    failed = true
                    event("failed", reason = "tooltip_withdrawal")
                }
            }
            // If content is no longer active, the view pauses itself; reactivate is then needed.
            if (!hasActiveContent()) deactivate()
            return
        }
        try {
            // The table's activity follows whether it is still mounted.
            tableContent?.let { it.active(it.mounted()) }
            pending?.also { action ->
                pending = null
                // pending is cleared before delivery, so a throwing owner cannot receive the same
                // action again on the next frame.
                action.execute { owner?.action(it); true }
            }
            // The owner's action may have closed, updated or disabled the view, so the repaint is
            // skipped if it is no longer qualified.
            if (!qualified()) return
            preparePresentation {
                // Takes the offset the user scrolled to from the native control. Paint then does
                // work only if that offset differs from the last painted one.
                offset = if (table != null) {
                    tableContent?.offset() ?: offset
                } else {
                    scroll.scroller?.yOffset ?: offset
                }
                ensurePresentationCurrent()
                paint()
                ensurePresentationCurrent()
            }
        } catch (error: Throwable) {
            recordFailure(error)
            failed = true
            pending = null
            event("failed", reason = "owner_or_render")
        }
    }

    override fun cancelInput() {
        // Because close is already running, a cancel that arrives during cleanup does nothing
        // instead of tripping close's closing check.
        if (!closing) close()
    }

    /**
     * Tears the view down: cards, then staged and live tables, then input cancellation and
     * detaching from the host. All steps are attempted; if any failed, the first error is thrown
     * and closed stays false, so close can run again.
     */
    fun close() {
        check(Thread.currentThread() == thread)
        if (closed) return
        check(!closing) { "item_cleanup_pending" }
        // Detaching the owner first makes ensurePresentationCurrent fail in any presentation step
        // that is still running.
        owner = null
        contentActive = null
        pending = null
        input.close()
        // A close that arrives during preparation stops here. The preparePresentation catch or the
        // mount path finishes the cleanup once preparing is cleared.
        check(!preparing) { "item_preparation_pending" }
        closing = true
        try {
            val failures = mutableListOf<Throwable>()
            cells.values.forEach {
                runCatching {
                    it.first.close()
                }.exceptionOrNull()?.let(failures::add)
            }
            tableStaging?.let {
                runCatching {
                    it.close()
                    tableStaging = null
                }.exceptionOrNull()?.let(failures::add)
            }
            tableContent?.let {
                runCatching {
                    it.close()
                    tableContent = null
                }.exceptionOrNull()?.let(failures::add)
            }
            if (::panel.isInitialized) {
                // Inputs under the panel are cancelled only in card mode, where the card overlays
                // live.
                if (table == null) {
                    runCatching { NativePanelTree.cancelInputs(panel) }
                        .exceptionOrNull()?.let(failures::add)
                }
                runCatching { NativePanelTree.unmount(host, panel) }
                    .exceptionOrNull()?.let(failures::add)
            }
            if (failures.isNotEmpty()) {
                recordFailure(failures.first())
                throw failures.first()
            }
            // Reached only after every step succeeded. The final event is logged before the
            // diagnostics context is dropped.
            cells.clear()
            measured = emptyMap()
            closed = true
            event("closed")
            diagnostics = null
            failureReference = null
        } finally {
            closing = false
        }
    }

    override val layerPriority: Int get() = super<UiSurfacePart>.layerPriority

    companion object {
        // Builds and attaches a view, returning a handle. Without a preparation the owner must
        // already report active content. With one, the host must be a custom panel that the
        // preparation recognises for this budget.
        fun mount(
            host: UIPanelAPI,
            budget: UiBudget,
            snapshot: ItemSnapshot,
            owner: ItemViewOwner,
            secondary: SecondaryActivation,
            singleColumn: Boolean = false,
            preparation: UiContentPreparation? = null,
            diagnostics: DiagnosticContext? = null,
            fitTextRows: Boolean = false,
            contentActive: (() -> Boolean)? = null,
            presentation: ItemPresentation? = null,
            table: ItemTable? = null,
        ): ItemViewHandle {
            require(
                (
                    if (preparation == null) {
                        owner.isContentActive()
                    } else {
                        host is CustomPanelAPI && preparation.isPreparationFor(host, budget)
                    }
                    ) &&
                    budget.x + budget.width <= host.position.width &&
                    budget.y + budget.height <= host.position.height,
            )
            // A caller presentation applies only to cards, so it cannot be combined with a table.
            require(table == null || presentation == null) {
                "table_and_item_presentation_are_exclusive"
            }
            // Items carrying table cells need a table definition.
            require(
                table != null ||
                    presentation != null ||
                    snapshot.items.all { it.cells.isEmpty() },
            ) { "item_table_definition_missing" }
            table?.let {
                it.validate(snapshot)
                // Called only to fail early when the table's columns cannot fit the budget width.
                ItemTableLayout.columns(it, budget.width)
            }
            val driver = MountedItemView(
                host = host,
                budget = budget,
                initial = snapshot,
                owner = owner,
                secondary = secondary,
                singleColumn = singleColumn,
                diagnostics = diagnostics,
                fitTextRows = fitTextRows,
                contentActive = contentActive,
                presentation = presentation ?: NativeItemPresentation(),
                callerPresentation = presentation != null,
                table = table,
            )
            try {
                // Set directly because the view is not yet returned and preparePresentation would
                // not add anything here.
                driver.preparing = true
                try {
                    // Every composition step re-checks that the preparation is still current;
                    // a failure closes the candidate again.
                    driver.panel = Global.getSettings().createCustom(
                        budget.width,
                        budget.height,
                        driver,
                    )
                    ensureMountCurrent(
                        driver,
                        preparation,
                        owner,
                        host,
                        budget,
                    )
                    // Table mode attaches the empty panel to the host first; paint then creates
                    // the table inside it.
                    if (table != null) {
                        val mountedPanel = host.addComponent(driver.panel)
                        ensureMountCurrent(
                            driver,
                            preparation,
                            owner,
                            host,
                            budget,
                        )
                        mountedPanel.inTL(budget.x, budget.y)
                        ensureMountCurrent(
                            driver,
                            preparation,
                            owner,
                            host,
                            budget,
                        )
                        driver.paint()
                        ensureMountCurrent(
                            driver,
                            preparation,
                            owner,
                            host,
                            budget,
                        )
                    } else {
                        // The scroll surface uses the panel as its host, so the panel must exist
                        // first.
                        driver.scroll = driver.prepareScroll(budget)
                        ensureMountCurrent(
                            driver,
                            preparation,
                            owner,
                            host,
                            budget,
                        )
                        driver.content = Global.getSettings().createCustom(
                            driver.scroll.contentWidth,
                            budget.height,
                            null,
                        )
                        ensureMountCurrent(
                            driver,
                            preparation,
                            owner,
                            host,
                            budget,
                        )
                        // Gives grid a value before the first paint. paint remeasures it at once.
                        driver.grid = MeasuredItemGrid(
                            width = driver.scroll.contentWidth,
                            heights = emptyList(),
                            columns = 1,
                            gap = driver.gap,
                        )
                        NativeControls.addMeasuredCustom(driver.scroll.element, driver.content)
                        ensureMountCurrent(
                            driver,
                            preparation,
                            owner,
                            host,
                            budget,
                        )
                        // Card mode attaches the panel only after its scroll content is complete.
                        host.addComponent(driver.panel)
                        ensureMountCurrent(
                            driver,
                            preparation,
                            owner,
                            host,
                            budget,
                        )
                        // Confirms that the host really accepted the panel as a direct child.
                        check(NativePanelTree.isDirectChild(host, driver.panel)) {
                            "item_mount_unresolved"
                        }
                        driver.panel.position.inTL(budget.x, budget.y)
                        ensureMountCurrent(
                            driver,
                            preparation,
                            owner,
                            host,
                            budget,
                        )
                        driver.paint()
                        ensureMountCurrent(
                            driver,
                            preparation,
                            owner,
                            host,
                            budget,
                        )
                    }
                    // Both modes must end with the panel as a direct child of the host.
                    check(NativePanelTree.isDirectChild(host, driver.panel)) {
                        "item_mount_unresolved"
                    }
                } finally {
                    driver.preparing = false
                }
                driver.event("mounted")
                return ItemViewHandle.create(driver)
            } catch (error: Throwable) {
                driver.recordFailure(error)
                driver.failed = true
                driver.event("failed", reason = error::class.java.simpleName)
                // The half-built view is closed. If that cleanup also fails, the handle is
                // returned inside ItemViewMountException so the caller still holds something that
                // can be closed.
                val cleanup = runCatching { driver.close() }.exceptionOrNull()
                if (cleanup != null) {
                    error.addSuppressed(cleanup)
                    throw ItemViewMountException(
                        ItemViewHandle.create(driver),
                        error,
                    )
                }
                throw error
            }
        }

        // Throws if the view was closed, its owner was removed, or the preparation or content
        // activity no longer holds. The mount then falls into its catch and cleans up.
        private fun ensureMountCurrent(
            driver: MountedItemView,
            preparation: UiContentPreparation?,
            owner: ItemViewOwner,
            host: UIPanelAPI,
            budget: UiBudget,
        ) {
            check(
                driver.owner != null &&
                    !driver.closed &&
                    (
                        if (preparation == null) {
                            owner.isContentActive()
                        } else {
                            host is CustomPanelAPI && preparation.isPreparationFor(host, budget)
                        }
                        ),
            ) { "item_preparation_retired" }
        }
    }
}
