/*
 * Mounts a filter area (search box, option groups, faction pickers and a source browser) into a
 * host panel inside a given budget rectangle, and drives it frame by frame as that panel's plugin.
 * The companion `mount` checks the session, host and budget, measures a layout plan, builds the
 * region and only then marks it mounted. Afterwards `advance` is the single driver: it checks that
 * the host still qualifies, suspends or resumes the UI tree, picks up session revisions, runs
 * queued actions through `FilterLifecycle`, and turns the dirty flags into selection, source and
 * result refreshes. User edits reach the session only through `enqueue`, and faction choices go
 * through a dialog opened either under a parent `DialogHost` or in an overlay on `popupHost`. Any
 * failure routes to `failUi`, which tears the UI down and waits for an explicit `reactivate`;
 * `close` releases everything in a fixed order and closes the session last.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.dialogs.DialogHandle
import calvavo.api.dialogs.DialogHost
import calvavo.api.dialogs.DialogListener
import calvavo.api.dialogs.DialogOpenStatus
import calvavo.api.dialogs.FactionRequest
import calvavo.api.dialogs.FactionSelection
import calvavo.api.search.FilterAreaSession
import calvavo.api.search.FilterAreas
import calvavo.api.search.FilterEntry
import calvavo.api.search.FilterGroup
import calvavo.api.search.FilterMount
import calvavo.api.search.FilterMountResult
import calvavo.api.search.FilterMountStatus
import calvavo.api.search.FilterPageOwner
import calvavo.api.search.FilterPresentationState
import calvavo.api.search.FilterSourcePolicy
import calvavo.api.search.FilterSourceView
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiInputAdmission
import calvavo.api.ui.UiTreeAction
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDriveMode
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiTreeMountException
import calvavo.api.ui.UiTreeOwner
import calvavo.api.ui.UiTreeState
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativeLayerOrder
import calvavo.game.ui.NativeModalGuard
import calvavo.game.ui.NativePanelTree
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.sources.HullModSourceView
import calvavo.sources.ModSource
import calvavo.sources.SourceCatalogs
import calvavo.ui.dialogs.DialogHostCore
import calvavo.ui.input.FilterLifecycle
import calvavo.ui.input.UiSurfacePart
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.FilterRegionLayout
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.Typography

/**
 * The constructor is private, so instances exist only through `mount`, which assigns `panel`,
 * builds the UI and clears `preparingMount` before handing the region out. `owner`,
 * `parentPreparation` and `contentActive` are vars only so `close` can drop them.
 */
internal class MountedFilterRegion private constructor(
    internal val session: FilterAreaSession,
    private val host: UIPanelAPI,
    internal val popupHost: UIPanelAPI,
    private val budget: UiBudget,
    private var owner: FilterPageOwner?,
    private val plan: CatalogLayout.BrowserPlan,
    private val metrics: ResponsiveMetrics,
    private val parentDialog: DialogHost?,
    private var parentPreparation: UiContentPreparation?,
    private var contentActive: (() -> Boolean)?,
) : BaseCustomUIPanelPlugin(), UiSurfacePart {
    /**
     * Captured at construction; `checkThread` compares by identity, so every public entry point
     * must run on the thread that called `mount`.
     */
    private val thread = Thread.currentThread()
    private val lifecycle = FilterLifecycle()
    /**
     * Shared mutable state handed to `FilterRegionControl`; this class writes the session's query,
     * sources and designs into it, and the control writes user edits back before `search` enqueues
     * them.
     */
    internal val state = MountedPickerState(this)
    /**
     * With the ORDER_SHIP policy, source names go through `FilterAreas.sourceName`, the list is
     * reordered by `SourceCatalogs.orderMods`, and design groups come from picker branches instead
     * of one group per source.
     */
    private val orderSources = session.request.sourcePolicy == FilterSourcePolicy.ORDER_SHIP

    /**
     * Restores a saved presentation before any UI exists. Views are converted between the two
     * enums by constant name, so `valueOf` throws if a saved name has no match. The query is
     * written both to the browse query and the editor text so they agree on first build.
     */
    init {
        session.initializeSourceState(state)
        session.restoredPresentation?.let { saved ->
            state.sourceBrowse.view = HullModSourceView.valueOf(saved.view.name)
            state.sourceBrowse.query = saved.query
            state.sourceBrowse.editor.currentSearch = saved.query
            saved.offsets.forEach { (view, offset) ->
                state.sourceBrowse.scroll.save(HullModSourceView.valueOf(view.name), offset)
            }
        }
    }

    /**
     * Expanded or collapsed state per group title; a title that is missing falls back to the
     * default passed by the control. It is declared after the first init block, so its restore
     * needs the separate init below, which runs after this initializer.
     */
    private val expansion = linkedMapOf<String, Boolean>()

    init {
        session.restoredPresentation?.let { saved -> expansion.putAll(saved.expanded) }
    }

    /**
     * Assigned by `mount` right after construction with this object as its plugin;
     * `hasActiveContent` and `event` check `isInitialized` because callbacks can run before that.
     */
    lateinit var panel: CustomPanelAPI
        private set
    /**
     * True for the whole of `mount`; while set, `advance` and `render` do nothing, `interact` is
     * false, and `setAvailability` and `close` refuse to run.
     */
    private var preparingMount = true
    private var factionHandle: DialogHandle? = null
    private var factionOverlay: CustomPanelAPI? = null
    /**
     * `preparingFaction` blocks a second open and defers `close`; `closingFaction` marks an
     * in-progress `cancelFaction` so re-entrant cleanup and `close` are refused.
     */
    private var preparingFaction = false
    private var closingFaction = false
    /**
     * Stays true after a failed faction cleanup, so `factionActive` keeps reporting a dialog and
     * input stays blocked until a later `cancelFaction` succeeds.
     */
    private var factionCleanupFailed = false
    /**
     * Set as the first step of `close`; pending faction work checks it and calls `close` again
     * once it finishes.
     */
    private var closeRequested = false
    /**
     * Dialog host used only when there is no `parentDialog`; it is driven from the overlay plugin
     * and from `advance`, takes its modal capability from `panel` and allows interaction only
     * while the region qualifies.
     */
    private val factionDialogs = DialogHostCore(
        owner = "filter-faction",
        acquire = { NativeModalGuard.acquire(panel) },
        hostValid = { qualified() },
    )
    /**
     * `ui` and `region` are the live surface and control. The preparing pair holds a build in
     * progress so `clearUi` can release it if the build fails before promotion.
     */
    private var ui: CustomPanelAPI? = null
    private var region: FilterRegionControl? = null
    private var preparingRegion: FilterRegionControl? = null
    private var preparingUi: CustomPanelAPI? = null
    private var regionTree: UiTreeHandle? = null
    private var closed = false
    private var closing = false
    private var explicitPause = false
    /**
     * Set by the control through `markPresentationDirty` and consumed by `advance`, which calls
     * `refreshSources` once per frame at most.
     */
    internal var presentationDirty = false
    private var resultsDirty = true
    private var selectionDirty = false
    /**
     * Last session revision this region has reacted to; when `advance` sees a newer one, it
     * cancels any faction dialog and resyncs.
     */
    private var seenRevision = session.revision
    /**
     * Starts below any real query revision, so the first `syncState` always copies the session
     * query into the search input.
     */
    private var appliedQueryRevision = -1L

    /**
     * A dialog counts as active while open, while cleanup is pending, or after cleanup failed, so
     * no new faction dialog or tree input is accepted until it is fully resolved.
     */
    private fun factionActive(): Boolean =
        factionHandle?.isOpen == true || factionDialogs.isOpen || factionDialogs.cleanupPending ||
                factionCleanupFailed

    /**
     * Before the tree exists, the region counts as enabled and visible.
     */
    private val enabled: Boolean get() = regionTree?.isEnabled() ?: true
    private val visible: Boolean get() = regionTree?.isVisible ?: true
    val isEnabled: Boolean get() = !closed && enabled
    val isVisible: Boolean get() = !closed && visible

    private fun inputAvailable(): Boolean = enabled && visible && qualified()
    /**
     * Full input gate for controls: mount finished, available, tree accepting input and no faction
     * dialog. `contentInteract` below skips the tree and mount checks.
     */
    internal fun interact(): Boolean =
        !preparingMount && inputAvailable() && regionTree?.acceptsInput() == true &&
                !factionActive()

    internal fun contentInteract(): Boolean = hasActiveContent() && !factionActive()
    fun setEnabled(value: Boolean) = setAvailability(value, visible)
    fun setVisible(value: Boolean) = setAvailability(enabled, value)

    /**
     * Applies caller availability to the tree. Re-enabling reactivates the lifecycle only when not
     * paused, so an explicit `deactivate` is not undone here; disabling or hiding deactivates it
     * and closes any faction dialog.
     */
    private fun setAvailability(nextEnabled: Boolean, nextVisible: Boolean) {
        checkThread()
        // Refused while closed, mounting or closing, and after a failure until `reactivate` clears
        // it.
        check(!closed && !preparingMount && !closing)
        check(!failed) { "filter_region_explicit_resume_required" }
        // Avoids lifecycle churn and a log entry when nothing changes.
        if (enabled == nextEnabled && visible == nextVisible) {
            return
        }
        try {
            if (nextEnabled && nextVisible) {
                if (!paused) {
                    lifecycle.reactivate()
                }
            } else {
                lifecycle.deactivate()
                cancelFaction()
            }
            checkNotNull(regionTree).setAvailability(nextEnabled, nextVisible)
            event(
                "availability",
                "caller",
                mapOf(
                    "enabled" to enabled,
                    "visible" to visible,
                ),
            )
        } catch (failure: Exception) {
            // Tears the UI down into the failed state, then rethrows so the caller still sees the
            // error.
            failUi(failure)
            throw failure
        }
    }

    /**
     * Ownership check run between mount steps; it throws when the mount must be abandoned. With a
     * preparation, the host must be a `CustomPanelAPI` that the preparation is for; without one,
     * the owner must report active content and the host must be mounted under the modal guard.
     * `popupHost` must be the host or mounted under it, and the budget must fit: x 10 with width
     * 300 in a host 305 wide gives 310 > 305 and fails.
     */
    private fun requireMountOwner() {
        val preparation = parentPreparation
        val prepared = preparation != null && host is CustomPanelAPI &&
                preparation.isPreparationFor(host, budget)
        val owned = !closeRequested && !closed &&
                (if (preparation == null) owner?.isContentActive() == true else prepared) &&
                (
                        prepared ||
                                NativeModalGuard.isMounted(host)
                        ) &&
                (
                        popupHost === host ||
                                NativePanelTree.isMountedUnder(
                                    popupHost,
                                    host
                                )
                        ) &&
                budget.x + budget.width <= host.position.width &&
                budget.y + budget.height <= host.position.height
        check(owned) { "filter_region_preparation_retired" }
    }

    /**
     * Closes the faction dialog and its overlay, running both steps even if the first throws. With
     * `retryFailedCleanup` false, it refuses to start while an earlier cleanup is still
     * unresolved.
     */
    private fun cancelFaction(retryFailedCleanup: Boolean = true) {
        check(!closingFaction) { "filter_faction_cleanup_pending" }
        check(retryFailedCleanup || (!factionDialogs.cleanupPending && !factionCleanupFailed)) {
            "filter_faction_cleanup_unresolved"
        }
        closingFaction = true
        try {
            var failure: Throwable? = null
            // Runs every cleanup step, keeping the first failure and suppressing later ones.
            fun attempt(action: () -> Unit) {
                try {
                    action()
                } catch (error: Throwable) {
                    val first = failure
                    if (first == null) {
                        failure = error
                    } else if (first !== error) {
                        first.addSuppressed(error)
                    }
                }
            }
            attempt {
                // A non-null handle is closed, and its Unit result ends the chain. Without a
                // handle and with a parent dialog, `let {}` yields Unit and nothing is cancelled
                // here. Only without both is the own host's current dialog cancelled.
                factionHandle?.close() ?: parentDialog?.let {} ?: factionDialogs.cancelCurrent()
                factionHandle = null
            }
            attempt {
                // Unmounts the overlay only when this region created one, that is when there is no
                // parent dialog.
                factionOverlay?.let { overlay ->
                    NativePanelTree.unmount(popupHost, overlay)
                }
                factionOverlay = null
            }
            // Records the outcome for `factionActive` before rethrowing the first failure.
            factionCleanupFailed = failure != null
            failure?.let { throw it }
        } finally {
            closingFaction = false
        }
        // Completes a `close` that was requested while the dialog was being torn down, unless
        // another step still owns the deferred close.
        if (closeRequested && !closed && !preparingFaction && !closing) {
            close()
        }
    }

    /**
     * Opens the faction picker for one group. Requests are ignored silently while input is
     * unavailable, a dialog is active or another open is in progress.
     */
    internal fun openFaction(group: FilterGroup) {
        if (!inputAvailable() || factionActive() ||
            preparingFaction
        ) {
            return
        }
        preparingFaction = true
        try {
            // The revision at open time; a selection that arrives after the session moved on is
            // dropped instead of applied to newer candidates.
            val expected = session.revision
            val request = FactionRequest(
                group.title,
                checkNotNull(group.factions),
                session.choice(group.id),
            )
            val factory = FactionDialogFactory(request, this)
            val listener = object : DialogListener<FactionSelection> {
                override fun selected(value: FactionSelection) {
                    // The choice is applied through `enqueue`, so it passes the lifecycle and a
                    // second revision check before `session.choose` runs.
                    if (!qualified() || session.revision != expected) {
                        return
                    }
                    enqueue { session.setFaction(group.id, value.id) }
                }

                override fun cancelled() = Unit

                override fun failed(reason: String) {
                    event("failed", "faction_dialog", mapOf("error" to reason))
                }
            }
            // Under a parent dialog, the picker opens as its child; otherwise this region builds
            // an overlay over `popupHost` and opens the picker in its own dialog host.
            val result = parentDialog?.openChild(
                "faction:${group.id}",
                factory,
                listener,
            ) ?: run {
                val overlayPlugin = object : BaseCustomUIPanelPlugin(), UiSurfacePart {
                    override val layerPriority: Int = 40

                    // The overlay draws and takes input only after preparation finished, while the
                    // region qualifies, and while it is still the recorded overlay and a direct
                    // child of `popupHost`.
                    private fun mounted(): Boolean = !preparingFaction &&
                            qualified() && factionOverlay?.let { overlay ->
                        overlay.plugin === this && NativePanelTree.isDirectChild(
                            popupHost,
                            overlay
                        )
                    } == true

                    override fun render(alphaMult: Float) {
                        if (mounted()) {
                            factionDialogs.render()
                        }
                    }

                    override fun processInput(events: MutableList<InputEventAPI>) {
                        if (mounted()) {
                            factionDialogs.processInput(events)
                        }
                    }

                    // Native input cancellation on the overlay closes the whole faction dialog.
                    override fun cancelInput() = cancelFaction()
                }
                val overlay = Global.getSettings().createCustom(
                    popupHost.position.width,
                    popupHost.position.height,
                    overlayPlugin,
                )
                // Recorded before mounting, so that if a later check throws, the next
                // `cancelFaction` still finds and unmounts the overlay.
                factionOverlay = overlay
                // Qualification is rechecked after each native step, because a step can retire the
                // region; `close` sets `closeRequested`, and any other loss shows up as not
                // qualified.
                check(!closeRequested && qualified()) {
                    "filter_faction_preparation_retired"
                }
                NativePanelTree.mountOnce(popupHost, overlay)
                check(!closeRequested && qualified()) {
                    "filter_faction_preparation_retired"
                }
                overlay.position.inTL(0f, 0f)
                check(
                    !closeRequested && qualified() &&
                            NativePanelTree.isDirectChild(
                                popupHost,
                                overlay
                            )
                ) {
                    "filter_faction_overlay_not_published"
                }
                factionDialogs.open("faction:${group.id}", factory, listener)
            }
            // The handle is stored before the status check, so the cleanup below can close it.
            factionHandle = result.handle
            check(!closeRequested && qualified()) { "filter_faction_preparation_retired" }
            // Any status other than OPENED is cleaned up at once, but only if the own host has no
            // pending cleanup, which `cancelFaction` could not resolve here.
            if (result.status != DialogOpenStatus.OPENED) {
                check(!factionDialogs.cleanupPending) {
                    "filter_faction_cleanup_unresolved"
                }
                cancelFaction()
            }
        } finally {
            // Clears the flag before the deferred `close`, which refuses to run while it is set.
            preparingFaction = false
            if (closeRequested) {
                close()
            }
        }
    }

    /**
     * Draws the section divider only when fully live: mounted, tree ACTIVE, visible, and neither
     * closing, paused nor failed. A zero, negative or non-finite alpha draws nothing.
     */
    override fun render(alphaMult: Float) {
        if (!preparingMount && alphaMult.isFinite() && alphaMult > 0f &&
            hasActiveContent() && regionTree?.state() == UiTreeState.ACTIVE &&
            visible && !closed && !closeRequested && !paused && !failed
        ) {
            NativeControls.sectionDivider(panel, plan.divider, false, alphaMult)
        }
    }

    /**
     * Paused covers an explicit `deactivate` and a tree that reports INACTIVE after `suspendUi`.
     */
    private val paused: Boolean
        get() = explicitPause || regionTree?.state() == UiTreeState.INACTIVE
    /**
     * Failure comes from the lifecycle (set by `failUi` or a failed `close`) or from a tree whose
     * cleanup failed.
     */
    private val failed: Boolean
        get() = lifecycle.failed || regionTree?.state() == UiTreeState.FAILED_CLEANUP

    private fun checkThread() = check(Thread.currentThread() === thread)

    /**
     * Qualified means live content plus the owner admitting input. An exception from the owner
     * counts as not admitted, so a throwing owner blocks input instead of breaking the frame.
     */
    internal fun qualified(): Boolean = hasActiveContent() && runCatching {
        owner?.inputAdmission() == UiInputAdmission.ALLOWED
    }.getOrDefault(false)

    /**
     * Cheap flag checks first, then the host checks, timed under FILTER_REGION_QUALIFICATION. A
     * supplied `contentActive` callback replaces the owner's `isContentActive`, and any exception
     * yields false.
     */
    private fun hasActiveContent(): Boolean {
        if (closed || closeRequested || explicitPause || failed || !::panel.isInitialized) {
            return false
        }
        return UiPerformance.measure(
            this,
            "filter-area",
            UiPerformance.Operation.FILTER_REGION_QUALIFICATION,
        ) {
            runCatching {
                (contentActive?.invoke() ?: owner?.isContentActive() == true) &&
                    NativeModalGuard.isMounted(host) &&
                    NativePanelTree.isMountedUnder(host, panel) &&
                    budget.x + budget.width <= host.position.width &&
                    budget.y + budget.height <= host.position.height &&
                    (
                            popupHost === host || NativePanelTree.isMountedUnder(
                                popupHost,
                                host
                            )
                            )
            }.getOrDefault(false)
        }
    }

    /**
     * Logs one diagnostic row with the region's full state. The outcome is "failure" for failed,
     * "skipped" for deactivated and "success" otherwise; `details` is added last, so its keys
     * override the base keys.
     */
    private fun event(
        action: String,
        reason: String,
        details: Map<String, Any?> = emptyMap(),
    ) = RFDebugLog.diagnostic(
        "filter_area",
        "filter-area",
        RFDebugLog.lifecycle(this, "filter-area"),
        "region",
        action,
        when (action) {
            "failed" -> "failure"
            "deactivated" -> "skipped"
            else -> "success"
        },
        reason,
        mapOf(
            "sessionId" to session.sessionId,
            "candidateCount" to session.entries.size,
            "revision" to session.revision,
            "panelIdentity" to
                    if (::panel.isInitialized)
                        System.identityHashCode(panel)
                    else null,
            "rootIdentity" to regionTree?.identity(),
            "enabled" to enabled,
            "visible" to visible,
            "factionPreparing" to preparingFaction,
            "factionClosing" to closingFaction,
            "factionCleanupPending" to
                    (factionDialogs.cleanupPending || factionCleanupFailed),
            "sourcePolicy" to session.request.sourcePolicy.name,
            "sourceMode" to state.sourceSelectionMode.name,
            "initialSourceView" to session.request.initialSourceView.name,
            "sourceView" to state.sourceBrowse.view.name,
            "designBranches" to state.knownDesignGroups.size,
        ) + details,
    )

    /**
     * Defers a session change to the lifecycle. The revision is checked at submit time and again
     * at execution, so an action queued before a candidate replacement or external change is
     * discarded. A change that runs marks selection and results dirty for the next `advance`.
     */
    private fun enqueue(action: () -> Unit) {
        if (!inputAvailable()) return
        val expected = session.revision
        lifecycle.submit {
            if (inputAvailable() && session.revision == expected) {
                action()
                seenRevision = session.revision
                resultsDirty = true
                selectionDirty = true
            }
        }
    }

    /**
     * Saves the current scroll first, so the snapshot holds live offsets and not the ones from the
     * last rebuild.
     */
    fun capturePresentation(): FilterPresentationState {
        checkThread()
        check(!closed)
        region?.saveScroll()
        return FilterPresentationState(
            view = FilterSourceView.valueOf(state.sourceBrowse.view.name),
            query = state.sourceBrowse.query,
            expanded = expansion,
            offsets = state.sourceBrowse.scroll.snapshot().mapKeys { (view, _) ->
                FilterSourceView.valueOf(view.name)
            },
        )
    }

    /**
     * Copies session selections into the shared state. The search text is copied only when the
     * session's query revision changed, so text in the input is not overwritten on every sync.
     */
    private fun syncState() {
        if (appliedQueryRevision != session.queryRevision) {
            state.input.currentSearch = session.query
            appliedQueryRevision = session.queryRevision
        }
        state.selectedSourceModIds = session.sources
        state.selectedDesignTypes = session.designs
    }

    /**
     * Rebuilds source and design metadata from the entries; the caches are cleared first, so
     * removed sources do not linger. One `ModSource` is kept per source id, from its first entry.
     */
    private fun sourceMetadata(): List<ModSource> {
        state.input.knownModSources.clear()
        state.knownDesignGroups.clear()
        state.knownDesignGroupNames.clear()
        val sources = session.entries.distinctBy(FilterEntry::sourceId).map {
            ModSource(
                it.sourceId,
                if (orderSources) FilterAreas.sourceName(it.sourceId, it.sourceName) else it.sourceName,
            )
        }.let { names -> if (orderSources) SourceCatalogs.orderMods(names) else names }.onEach { source ->
            state.input.knownModSources[source.id] = source.name
        }
        // Mod-only sessions show the MOD view and get no design groups.
        if (session.modOnly) {
            state.sourceBrowse.view = HullModSourceView.MOD
        } else if (orderSources) {
            for (branch in SourceCatalogs.pickerDesignBranches(
                false,
                session.entries.map { entry -> entry.design },
            )) {
                state.knownDesignGroups[branch.id] = branch.entries.map { entry -> entry.id }
                state.knownDesignGroupNames[branch.id] = branch.label
            }
        } else {
            // Without ordering, there is one design group per source, for example entries (a,d1),
            // (a,d2), (b,d1) give a: [d1, d2] and b: [d1]. `getValue` finds every name because the
            // cache was filled from these same source ids.
            for ((source, entries) in session.entries.groupBy(FilterEntry::sourceId)) {
                state.knownDesignGroups[source] = entries.map(FilterEntry::design).distinct()
                state.knownDesignGroupNames[source] = state.input.knownModSources.getValue(source)
            }
        }
        return sources
    }

    /**
     * Builds a new surface and control, then swaps them in for the old ones. The new pair is
     * recorded as preparing before the old UI is cleared, and promoted only after the tree is
     * prepared.
     */
    private fun build() {
        // Preserves the old control's scroll offsets so the rebuilt control can restore them.
        region?.saveScroll()
        syncState()
        val sources = sourceMetadata()
        val surface = Global.getSettings().createCustom(budget.width, budget.height, null)
        try {
            // During mount, ownership is rechecked between the steps that can take time or touch
            // the host.
            if (preparingMount) {
                requireMountOwner()
            }
            val groups = session.request.groups.map { group ->
                if (group.factions != null) {
                    // Filled in once the card is decorated; until then `beforeRefresh` does
                    // nothing.
                    var refresh: (() -> Unit)? = null
                    FilterRegionControl.Group(
                        id = group.id,
                        title = group.title,
                        labels = listOf(I18n.text("faction.all")),
                        selected = { _ -> false },
                        choose = { _ -> },
                        custom = { card, section, context ->
                            val decoration = ItemCardBinding(
                                parent = card.panel,
                                cell = section.buttons.single(),
                                canInteract = { interact() },
                                contentActive = { contentInteract() },
                                action = { _ -> openFaction(group) },
                            )
                            context.deferCleanup("faction-card-${group.id}", decoration)
                            refresh = RefreshFactionCard(this@MountedFilterRegion, group, decoration)
                            refresh?.invoke()
                            decoration
                        },
                        sync = { refresh?.invoke() },
                    )
                } else {
                    FilterRegionControl.Group(
                        id = group.id,
                        title = group.title.takeIf(String::isNotBlank),
                        labels = group.options.map { option -> option.label },
                        selected = { index -> session.selected(group.id, group.options[index].id) },
                        choose = { index ->
                            enqueue { session.choose(group.id, group.options[index].id) }
                        },
                    )
                }
            }
            val control = FilterRegionControl(
                sidebar = surface,
                root = surface,
                plan = plan,
                state = state,
                metrics = metrics,
                sources = sources,
                nodeId = "filter-area",
                groups = groups,
                reset = { enqueue { session.clear() } },
                presentationChanged = {
                    if (inputAvailable()) {
                        presentationDirty = true
                    }
                },
                resultsChanged = {
                    val text = state.input.currentSearch
                    val mods = state.selectedSourceModIds.toSet()
                    val designs = state.selectedDesignTypes.toSet()
                    enqueue(ApplyFilterAction(this@MountedFilterRegion, text, mods, designs))
                },
                collapsed = { title, default -> expansion[title] ?: default },
                toggleCollapsed = { title, default ->
                    expansion[title] = !(expansion[title] ?: default)
                },
                popupHost = popupHost,
                canInteract = { interact() },
                contentActive = { contentInteract() },
                orderSources = orderSources,
                modOnly = session.modOnly,
            )
            if (preparingMount) {
                requireMountOwner()
            }
            // Recording the new pair first means the teardown below only removes the old UI, and a
            // later failure can still find the new one.
            preparingUi = surface
            preparingRegion = control
            clearUi(includePreparation = false, retryFactionCleanup = true)
            panel.addComponent(surface).inTL(0f, 0f)
            // Maps the tree's named slots to content: a passive title heading and the control's
            // search, filter and source bindings.
            val bindings = UiTreeBindings(
                mapOf(
                    "CATALOG_TITLE" to object : UiExternalContent {
                        override fun prepare(context: UiContentPreparation): UiContentLease {
                            FilterGroupHeading.mount(
                                context.surface,
                                LayoutRect(
                                    0f,
                                    0f,
                                    context.budget.width,
                                    context.budget.height
                                ),
                                session.request.title,
                                true,
                            )
                            // The heading fills its budget and needs no resizing or release, so it
                            // takes a lease that does nothing.
                            return passive(context.budget.height)
                        }
                    },
                    "CATALOG_SEARCH" to TreeExternalContent(control),
                    "CATALOG_FILTERS" to control.filterBinding(),
                    "CATALOG_SOURCE" to control.sourceBinding(),
                ),
            )
            // The tree asks the region for activity and the owner for admission; a missing owner
            // blocks input, and the tree must never emit actions.
            val treeOwner = object : UiTreeOwner {
                override fun isContentActive(): Boolean = hasActiveContent()
                override fun inputAdmission(): UiInputAdmission =
                    owner?.inputAdmission() ?: UiInputAdmission.BLOCKED

                override fun action(value: UiTreeAction) =
                    error("filter_region_has_no_tree_actions")
            }
            val geometry = checkNotNull(plan.geometry)
            // The parent preparation is passed only while it does not yet accept input; after that
            // the tree is prepared on its own.
            val preparation = parentPreparation?.takeUnless { it.acceptsInput() }
            regionTree = try {
                UiTreeHandle(
                    MountedUiTree.prepareGeometry(
                        host = surface,
                        budget = geometry.budget,
                        geometry = geometry,
                        owner = treeOwner,
                        mode = UiTreeDriveMode.NATIVE,
                        bindings = bindings,
                        parent = preparation,
                    ),
                )
            } catch (failure: UiTreeMountException) {
                // Keeps the partial tree from the failure, so `clearUi` can close it later.
                regionTree = failure.cleanup
                throw failure
            }
            // The control is bound to the tree before promotion, and the preparing slots are
            // cleared only once `ui` and `region` hold the new pair.
            control.bindSourceOwner(checkNotNull(regionTree))
            region = control
            ui = surface
            preparingUi = null
            preparingRegion = null
            NativePanelTree.mountOnce(panel, surface)
            if (preparingMount) {
                requireMountOwner()
            }
            // Publishes at once when qualified; otherwise the tree stays PREPARING and `advance`
            // publishes it once the region qualifies.
            if (qualified()) {
                check(regionTree?.publishPrepared() == true) { "filter_region_publish_refused" }
            }
        } catch (failure: Exception) {
            // Stops input on the new surface before rethrowing; a cleanup error is attached as
            // suppressed.
            runCatching {
                NativePanelTree.cancelInputs(surface)
            }.onFailure { if (it !== failure) failure.addSuppressed(it) }
            throw failure
        }
    }

    private fun passive(height: Float): UiContentLease =
        UiContentLease.passive(height)

    /**
     * Tears down in order: faction dialog, control, tree, preparing control, live surface,
     * preparing surface. Every step runs even after a failure. Surface references are dropped only
     * when nothing failed, so a retry can still release them, and the first failure is thrown at
     * the end.
     */
    private fun clearUi(includePreparation: Boolean = true, retryFactionCleanup: Boolean = true) {
        var failure: Throwable? = null
        // Runs every cleanup step, keeping the first failure and suppressing later ones.
        fun attempt(action: () -> Unit) {
            try {
                action()
            } catch (error: Throwable) {
                val first = failure
                if (first == null) {
                    failure = error
                } else if (first !== error) {
                    first.addSuppressed(error)
                }
            }
        }

        // Input cancellation is attempted separately, so its failure does not stop the unmount; an
        // unmount failure is caught by the calling `attempt`.
        fun release(surfaceValue: CustomPanelAPI) {
            attempt { NativePanelTree.cancelInputs(surfaceValue) }
            NativePanelTree.unmount(panel, surfaceValue)
        }
        attempt { cancelFaction(retryFactionCleanup) }
        attempt {
            region?.close()
            region = null
        }
        attempt {
            regionTree?.close()
        }
        if (includePreparation) {
            attempt {
                preparingRegion?.close()
                preparingRegion = null
            }
        }
        attempt {
            ui?.let { surfaceValue -> release(surfaceValue) }
            if (failure == null) {
                ui = null
            }
        }
        if (includePreparation) {
            attempt {
                preparingUi?.let { surfaceValue -> release(surfaceValue) }
                if (failure == null) {
                    preparingUi = null
                }
            }
        }
        failure?.let { throw it }
    }

    /**
     * Always stops the lifecycle. The rest runs once: if the tree is already INACTIVE, the session
     * is not invalidated again, no faction dialog is cancelled again and nothing is logged.
     */
    private fun suspendUi(reason: String) {
        if (closed) {
            return
        }
        lifecycle.deactivate()
        if (regionTree?.state() == UiTreeState.INACTIVE) {
            return
        }
        session.invalidate()
        cancelFaction()
        regionTree?.deactivate()
        event("deactivated", reason)
    }

    /**
     * Explicit pause that survives qualification; only `reactivate` lifts it. A failure during
     * suspension leaves the region failed and is not thrown to the caller.
     */
    fun deactivate() {
        checkThread()
        explicitPause = true
        try {
            suspendUi("caller")
        } catch (failure: Exception) {
            failUi(failure)
        }
    }

    /**
     * Marks the lifecycle failed, then tears down the UI without retrying an already failed
     * faction cleanup. Cleanup errors are only logged, along with at most 200 characters of the
     * message.
     */
    private fun failUi(failure: Exception) {
        lifecycle.fail()
        val cleanup = runCatching { clearUi(retryFactionCleanup = false) }
        event(
            "failed",
            "execution_failure",
            mapOf(
                "exception" to failure.javaClass.simpleName,
                "message" to failure.message?.take(200),
                "cleanupSucceeded" to cleanup.isSuccess,
                "retryBoundary" to "EXPLICIT_REACTIVATE",
            ),
        )
    }

    /**
     * Lifts an explicit pause or a failure. After a failure, the remaining UI is torn down first;
     * the next qualified `advance` then rebuilds if the tree reports CLOSED, or resumes it.
     */
    fun reactivate() {
        checkThread()
        check(!closed)
        if (failed) {
            clearUi()
        }
        explicitPause = false
        lifecycle.reactivate(true)
    }

    /**
     * Swaps the candidate set. Any dialog is closed first and queued actions are invalidated, so
     * nothing computed against the old entries runs. The new revision counts as seen so `advance`
     * does not handle it twice.
     */
    fun replaceCandidates(entries: List<FilterEntry>) {
        checkThread()
        check(!closed)
        cancelFaction()
        session.replaceCandidates(entries)
        lifecycle.invalidate()
        resultsDirty = true
        seenRevision = session.revision
        // While paused, only the session is updated; the resume path in `advance` resyncs sources
        // and selection.
        if (paused) {
            return
        }
        try {
            syncState()
            region?.replaceSources(sourceMetadata())
            region?.syncSelection()
            event("replaced", "snapshot")
        } catch (failure: Exception) {
            failUi(failure)
        }
    }

    /**
     * Per-frame driver, in order: qualification, publish, resume, revision sync, faction upkeep,
     * lifecycle commit, then refreshes. Any exception becomes `failUi`, so a failing frame does
     * not reach the engine.
     */
    override fun advance(amount: Float) {
        if (preparingMount || closed || failed) return
        try {
            if (!qualified()) {
                // A blocked owner discards queued actions. Lost content suspends the UI, except
                // while a tree prepared under a parent preparation is still waiting.
                if (owner?.inputAdmission() == UiInputAdmission.BLOCKED) {
                    lifecycle.invalidate()
                }
                if (!hasActiveContent()) {
                    if (parentPreparation == null ||
                        regionTree?.state() != UiTreeState.PREPARING
                    ) {
                        suspendUi("qualification")
                    }
                }
                return
            }
            // Publishes a tree that `build` left unpublished because the region did not qualify
            // then.
            if (regionTree?.state() == UiTreeState.PREPARING) {
                check(regionTree?.publishPrepared() == true) { "filter_region_publish_refused" }
            }
            // Resumes after a pause or failure recovery: a CLOSED tree is rebuilt from scratch, an
            // inactive one is reactivated and resynced. Results are recomputed either way.
            if (paused || regionTree?.state() == UiTreeState.CLOSED) {
                lifecycle.reactivate()
                if (regionTree?.state() == UiTreeState.CLOSED) {
                    build()
                } else {
                    regionTree?.reactivate()
                    syncState()
                    region?.replaceSources(sourceMetadata())
                    region?.syncSelection()
                }
                resultsDirty = true
                event("reactivated", "qualified")
            }
            // The session changed outside this region, for example through `session.update` from
            // another path, so pending dialogs and actions tied to the old revision are dropped.
            if (session.revision != seenRevision) {
                cancelFaction()
                lifecycle.invalidate()
                seenRevision = session.revision
                syncState()
                resultsDirty = true
                selectionDirty = true
            }
            // A parent dialog drives its own children, so only the own dialog host needs advancing
            // here.
            if (parentDialog == null) {
                factionDialogs.advance(amount)
            }
            // A dialog closed by its host (for example after a selection) leaves a stale handle;
            // cleanup clears it and its overlay.
            if (factionHandle != null && factionHandle?.isOpen != true) {
                cancelFaction()
            }
            if (factionOverlay != null) {
                NativeLayerOrder.reconcileSurfaceOrder(popupHost)
            }
            // Runs queued actions only while enabled and visible. If a commit cost qualification,
            // the refreshes wait and the dirty flags stay set for a later frame.
            val committed = lifecycle.advance(enabled && visible)
            if (closed || committed && !qualified()) {
                return
            }
            if (selectionDirty) {
                selectionDirty = false
                region?.syncSelection()
            }
            if (presentationDirty) {
                presentationDirty = false
                region?.refreshSources()
            }
            // The owner gets results only while still qualified and only if the result is current
            // for the session, so stale evaluations are dropped.
            if (resultsDirty) {
                resultsDirty = false
                val result = session.evaluate()
                if (qualified() && session.isCurrent(result)) {
                    owner?.resultsChanged(result)
                }
            }
        } catch (failure: Exception) {
            failUi(failure)
        }
    }

    /**
     * Native input cancellation on the region panel closes the region.
     */
    override fun cancelInput() = close()

    /**
     * Closed wins over failed, and failed over paused: a failed region that is also paused reports
     * FAILED.
     */
    fun status(): FilterMountStatus = when {
        closed -> FilterMountStatus.CLOSED
        failed -> FilterMountStatus.FAILED
        paused -> FilterMountStatus.INACTIVE
        else -> FilterMountStatus.MOUNTED
    }

    /**
     * Closes for good; a second call on a closed region only retries leftover UI cleanup.
     * `closeRequested` is set before the checks, so a close refused during mount or faction work
     * is run again by that work when it finishes.
     */
    fun close() {
        checkThread()
        if (closed) {
            clearUi()
            return
        }
        closeRequested = true
        lifecycle.deactivate()
        explicitPause = true
        check(!preparingMount) { "filter_region_preparation_pending" }
        check(!preparingFaction) { "filter_faction_preparation_pending" }
        check(!closingFaction) { "filter_faction_cleanup_pending" }
        check(!closing) { "filter_region_cleanup_pending" }
        closing = true
        try {
            clearUi()
            // The own dialog host is closed after `clearUi` has cancelled its current dialog, and
            // it must report closed before the panel leaves the host.
            factionDialogs.close()
            check(factionDialogs.isClosed) { "filter_faction_cleanup_unresolved" }
            if (::panel.isInitialized) {
                NativePanelTree.unmount(host, panel)
            }
        } catch (failure: Exception) {
            lifecycle.fail()
            event(
                "failed",
                "detach_unresolved",
                mapOf(
                    "exception" to failure.javaClass.simpleName,
                    "retryBoundary" to "EXPLICIT_CLOSE",
                ),
            )
            throw failure
        } finally {
            closing = false
        }
        // Only after a full detach are the owner callbacks released, the expansion state dropped,
        // timings flushed and the session closed, which also ends its claim.
        closed = true
        event("closed", "owner")
        lifecycle.close()
        owner = null
        parentPreparation = null
        contentActive = null
        expansion.clear()
        UiPerformance.flush(this, "filter-area")
        session.close()
    }

    companion object {
        /**
         * Creates and mounts a region, returning a status and a mount handle only on success. Each
         * refusal is logged as a fallback with a status naming the cause: session already mounted,
         * host not qualified, budget too small or not measurable, or creation failed.
         */
        fun mount(
            session: FilterAreaSession,
            host: UIPanelAPI,
            popupHost: UIPanelAPI,
            budget: UiBudget,
            owner: FilterPageOwner,
            parentDialog: DialogHost? = null,
            preparation: UiContentPreparation? = null,
            contentActive: (() -> Boolean)? = null,
        ): FilterMountResult {
            fun refused(status: FilterMountStatus, reason: String): FilterMountResult {
                RFDebugLog.diagnostic(
                    "filter_area",
                    "filter-area",
                    RFDebugLog.lifecycle(session, "filter-area"),
                    "region",
                    "mount",
                    "fallback",
                    reason,
                    mapOf(
                        "sessionId" to session.sessionId,
                        "candidateCount" to session.entries.size,
                    ),
                )
                return FilterMountResult(status, null)
            }
            if (!session.canMount()) {
                return refused(FilterMountStatus.CREATION_FAILED, "already_mounted")
            }
            // The same ownership rule as `requireMountOwner`, without the budget. The budget is
            // checked separately so it can report BUDGET_UNAVAILABLE, and host exceptions count as
            // unqualified.
            val prepared = preparation != null && host is CustomPanelAPI &&
                    preparation.isPreparationFor(host, budget)
            val creationOwned = runCatching {
                (if (preparation == null) owner.isContentActive() else prepared) &&
                    (
                            prepared ||
                                    NativeModalGuard.isMounted(host)
                            ) &&
                    (
                            popupHost === host || NativePanelTree.isMountedUnder(
                                popupHost,
                                host
                            )
                            )
            }.getOrDefault(false)
            if (!creationOwned) {
                return refused(FilterMountStatus.HOST_UNAVAILABLE, "host_qualification")
            }
            if (budget.x + budget.width > host.position.width ||
                budget.y + budget.height > host.position.height
            ) {
                return refused(FilterMountStatus.BUDGET_UNAVAILABLE, "host_budget")
            }
            val metrics = ResponsiveMetrics.forScreen(
                Global.getSettings().screenWidth,
                Global.getSettings().screenHeight,
            )
            // Measures with every design branch collapsed and no source state; a measuring failure
            // means the groups do not fit the budget.
            val plan = runCatching {
                val groups = session.request.groups.map { group ->
                    CatalogLayout.FilterGroup(
                        labels = group.factions?.let { listOf(I18n.text("faction.all")) }
                            ?: group.options.map { option -> option.label },
                        title = group.title.takeIf { value -> value.isNotBlank() },
                        id = group.id,
                        layout = group.layout,
                    )
                }
                FilterRegionLayout.measure(
                    budget.width,
                    budget.height,
                    metrics,
                    groups,
                    !session.modOnly,
                    measureHeading = { text -> Typography.measure(text, "heading") },
                    measureText = { text -> Typography.measure(text, "filter") },
                )
            }.getOrElse { return refused(FilterMountStatus.BUDGET_UNAVAILABLE, "region_measure") }
            // Kept outside the try, so the rollback can close a half-built region.
            var driver: MountedFilterRegion? = null
            return try {
                val created = MountedFilterRegion(
                    session = session,
                    host = host,
                    popupHost = popupHost,
                    budget = budget,
                    owner = owner,
                    plan = plan,
                    metrics = metrics,
                    parentDialog = parentDialog,
                    parentPreparation = preparation,
                    contentActive = contentActive,
                )
                driver = created
                // The session gets callbacks to close the region and capture its presentation, and
                // it refuses further mounts from `canMount` while claimed.
                session.claim(
                    { created.close() },
                    { created.capturePresentation() },
                )
                // The region is its own panel's plugin, so the engine's `advance`, `render` and
                // `cancelInput` calls reach it.
                driver.panel = Global.getSettings().createCustom(
                    budget.width,
                    budget.height,
                    driver,
                )
                driver.requireMountOwner()
                host.addComponent(driver.panel)
                driver.requireMountOwner()
                driver.panel.position.inTL(budget.x, budget.y)
                driver.requireMountOwner()
                driver.build()
                driver.requireMountOwner()
                // Cleared only after the final ownership check; until then the region ignores
                // frames and refuses availability changes.
                driver.preparingMount = false
                driver.event(
                    "mounted",
                    "qualified",
                    mapOf(
                        "filterDescriptions" to plan.filterWork.descriptions,
                        "filterCompilations" to plan.filterWork.compilations,
                        "filterLayouts" to session.request.groups.joinToString(",") { group ->
                            group.layout.toString()
                        },
                        "sectionHeadingCount" to
                                plan.sections.count(CatalogLayout.FilterSection::sectionHeading),
                    ),
                )
                FilterMountResult(
                    FilterMountStatus.MOUNTED,
                    FilterMount.create(driver),
                )
            } catch (failure: Exception) {
                // Cleared so that `close`, which refuses to run while mounting, can roll back. The
                // refusal reason records whether that rollback succeeded.
                driver?.preparingMount = false
                val cleanup = runCatching {
                    driver?.close()
                    Unit
                }
                refused(
                    FilterMountStatus.CREATION_FAILED,
                    if (cleanup.isSuccess) "creation_rollback" else "creation_cleanup_unresolved",
                )
            }
        }
    }
}
