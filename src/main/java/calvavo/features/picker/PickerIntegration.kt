/*
 * Runs the enhanced weapon and fighter-wing refit pickers on top of the game's native picker
 * dialogs. Each update pass finds picker dialogs under a UI root and keeps one Session per dialog,
 * keyed by object identity. When the panel mode is ENHANCED, a dialog is attached in this order:
 * discover, preflight, installWeapons or installWings, publishWithNativeProjection, then
 * publishAttachment, which is the only place that grants write authority. When filters change, the
 * rows are recomputed and compared with the committed SearchSnapshot. If the row order is the
 * same, only a PresentationRequest is queued; otherwise a native filter refresh is requested. Any
 * failure goes through stopIntegration, which releases the tracked subtrees, rolls back and
 * rejects the dialog in failedDialogs.
 */
package calvavo.features.picker

import com.fs.starfarer.api.combat.ShipAPI
import calvavo.ui.layout.PickerLayoutSpec
import calvavo.ui.layout.PickerLayoutPlan
import calvavo.ui.layout.PickerChromeGeometry
import calvavo.ui.controls.UiPreparedChange
import calvavo.game.ui.NativePresentationOwner
import kotlin.jvm.internal.Ref
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.WeaponSlotAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.loading.WithSourceMod
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap
import calvavo.api.ui.UiTreeState
import calvavo.configuration.PanelTakeoverMode
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.PickerDiagnostics
import calvavo.diagnostics.ui.UiPerformance
import calvavo.features.details.WeaponDetailInspector
import calvavo.features.filtering.EmptyResultDiagnosis
import calvavo.features.filtering.FeatureSelection
import calvavo.features.hullmod.HullModUI
import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.NativeTableAdapter
import calvavo.game.ui.NativeTakeoverGate
import calvavo.game.ui.NativeTargetTestPicker
import calvavo.game.ui.TakeoverRetryBoundary
import calvavo.game.ui.UiDiscoveryGate
import calvavo.game.ui.height
import calvavo.game.ui.left
import calvavo.game.ui.top
import calvavo.game.ui.width
import calvavo.geometry.LayoutRect
import calvavo.persistence.FavoriteWeapons
import calvavo.persistence.ItemGroupKind
import calvavo.persistence.ItemGroups
import calvavo.persistence.ItemPriority
import calvavo.search.Availability
import calvavo.search.PickerState
import calvavo.search.SearchDocuments
import calvavo.search.SelectionEngine
import calvavo.sources.HullModSourceSelectionMode
import calvavo.sources.HullModSourceView
import calvavo.sources.ModSource
import calvavo.sources.PickerSourceInventory
import calvavo.sources.SourceChoices
import calvavo.ui.controls.SearchKeyCommand
import calvavo.ui.input.CtrlState
import calvavo.ui.input.DetailActivationMode
import calvavo.ui.input.InputBinding
import calvavo.ui.layout.PickerSlot

object PickerIntegration {
    /**
     * Holds the lifecycle state of one picker dialog. writeAuthorized is set to true only at the
     * end of publishAttachment and is cleared by every release, stop or retire path.
     * acceptsPageCommands, maintenance and presentation refreshes all check it first.
     */
    internal class Session {
        /**
         * True from the pass that first sees the dialog as a picker candidate. It is cleared only
         * when the dialog closes while its cleanup is unresolved; a clean close removes the
         * session instead.
         */
        var open = false
        /**
         * Set from the kind of the discovered dialog; it selects wingState or weaponState and the
         * wing or weapon install path.
         */
        var fighter = false
        var writeAuthorized = false
        /**
         * Stays true after a failed publish, which only clears writeAuthorized. The install paths
         * use it to run first-attach setup, such as the source mode and target restore, only once.
         */
        var attached = false
        /**
         * The committed results of the last successful install. Null means there is nothing to
         * compare against, so refresh requests fall back to a full native filter refresh.
         */
        var searchSnapshot: SearchSnapshot? = null
        /**
         * A pending re-render that updateImpl consumes on a later pass, once the page tree is
         * ACTIVE and writes are allowed.
         */
        var presentationRequest: PresentationRequest? = null
        /**
         * Captured only by full installs, never by presentation refreshes, so retainedFrame
         * rebuilds from the original native geometry each time.
         */
        var presentationGeometry: NativePicker.RetainedGeometry? = null
        var frame: NativePicker.Frame? = null
        var page: PickerPageAssembly.Mounted? = null
        var panelReset: InputBinding<SearchKeyCommand>? = null
        /**
         * Weak so the row pool can be collected. The holder also keeps a weak reference to its
         * mounted panel, so losing either one is detected on the next local refresh.
         */
        var retainedWings: WeakReference<RetainedPickerRows<FighterWingSpecAPI>>? = null
        /**
         * Collects the native roots discovered for this dialog so that releaseDialogState and
         * retireUiSurfaceParts can release them later.
         */
        val cleanup = PickerSubtreeCleanup()
        /**
         * The joined signature of the last release failures. While it is non-null, attachment is
         * refused and closeDialog stops retrying the release.
         */
        var cleanupFailure: String? = null
        /**
         * While true, acceptsPageCommands rejects commands, because a results install is
         * rebuilding the page.
         */
        var preparingNativeResults = false

        /**
         * Drops everything tied to the current native frame, but keeps open, fighter, page,
         * panelReset, cleanup and cleanupFailure. The caller decides whether the session itself
         * survives.
         */
        fun clearAttachment() {
            writeAuthorized = false
            attached = false
            searchSnapshot = null
            presentationRequest = null
            presentationGeometry = null
            frame = null
            retainedWings = null
            preparingNativeResults = false
        }
    }

    /**
     * Filter and sort state shared by every weapon picker dialog, so choices carry over between
     * dialogs and are reset only by newCampaign.
     */
    val weaponState = WeaponState()
    val wingState = WingState()
    /**
     * Decides for each root whether updateImpl runs the full descendant scan in this pass. The
     * constructor argument is used exactly as written.
     */
    internal val titleDiscoveryGate = UiDiscoveryGate(100_000_000L)
    /**
     * Keyed weakly by root. It caches whether the last scan found refit panels, so passes that
     * skip discovery can still report the tree as active.
     */
    private val refitTreeActive = WeakHashMap<UIPanelAPI, Boolean>()

    /**
     * Dialogs rejected after a failure; permits() is checked before each attach attempt. It is
     * cleared when the refit tree goes inactive and on a campaign reset.
     */
    private val failedDialogs = NativeTakeoverGate<UIPanelAPI>(TakeoverRetryBoundary.CLOSE)
    /**
     * An identity map, so two panels that compare equal are still tracked as separate dialogs.
     */
    internal val sessions = IdentityHashMap<UIPanelAPI, Session>()
    /**
     * Weapon picker context saved by rememberTargetTestBrowse. installWeapons consumes it on the
     * first attach and then always sets it back to null.
     */
    private var targetBrowse: TargetBrowse? = null

    private data class TargetBrowse(
        val slotButton: WeakReference<ButtonAPI>,
        val sourceQuery: String,
        val sidebarOffset: Float,
        val availability: Availability,
    )

    /**
     * refreshPresentation checks whether base is the committed snapshot by identity. Only then
     * does it use emptyExplanation, which lets a request override the text without copying the
     * rows.
     */
    data class PresentationRequest(
        val base: SearchSnapshot,
        val emptyExplanation: String = base.emptyExplanation,
    )

    /**
     * weapons is non-null only for weapon pickers and wings only for wing pickers; both hold the
     * full candidate list before filtering. displayed is the filtered rows in shown order.
     * emptyExplanation is empty whenever displayed has rows.
     */
    data class SearchSnapshot(
        val weapons: List<WeaponSpecAPI>?,
        val wings: List<FighterWingSpecAPI>?,
        val displayed: List<Any>,
        val emptyExplanation: String,
    )

    /**
     * The match depends on the same objects in the same order, not on equals, so a rebuilt but
     * equal spec list still counts as changed.
     */
    internal fun presentationRowsMatch(expected: List<Any>, actual: List<Any>): Boolean =
        NativeTableAdapter.sameIdentityOrder(expected, actual)

    /**
     * If the dialog is attached but has no committed snapshot, only a native filter refresh can
     * produce rows. Otherwise the method queues a request built from the committed snapshot. An
     * existing request is never replaced here, so an explanation override it carries survives. A
     * dialog that is unattached and has no snapshot gets nothing.
     */
    fun requestPresentationRefresh(dialog: UIPanelAPI) {
        val currentSession = session(dialog)
        if (currentSession.attached && currentSession.searchSnapshot == null) {
            NativePicker.requestFiltersChanged(dialog)
        } else if (currentSession.presentationRequest == null) {
            currentSession.searchSnapshot?.let {
                currentSession.presentationRequest = PresentationRequest(it)
            }
        }
    }

    /**
     * The keys are copied into a list before calling into the refresh path, so the session map is
     * not walked while it is being read and written.
     */
    fun requestOpenPresentationUpdates() {
        sessions.filterValues { it.open && it.attached && it.searchSnapshot != null }.keys.toList()
            .forEach(::requestPresentationRefresh)
    }

    /**
     * Creates a session when none exists. Methods that must not bring a closed dialog back read
     * sessions[dialog] directly instead.
     */
    internal fun session(dialog: UIPanelAPI): Session = sessions.getOrPut(dialog) { Session() }

    /**
     * Does nothing when no session exists, so this call never registers a dialog.
     */
    internal fun beginNativeResults(dialog: UIPanelAPI) { sessions[dialog]?.preparingNativeResults = true }

    /**
     * Accepts commands only while the dialog's current inner panel is still the frame's inner
     * panel, the frame's list is still the dialog's current list, and the filter panel is still a
     * direct child. Any reflective error counts as not owned.
     */
    internal fun acceptsPageCommands(dialog: UIPanelAPI): Boolean {
        val currentSession = sessions[dialog] ?: return false
        if (!currentSession.writeAuthorized || currentSession.preparingNativeResults) return false
        val currentFrame = currentSession.frame ?: return false
        return runCatching {
            GameAccess.invoke(dialog, "getInnerPanel") === currentFrame.inner &&
                NativePicker.ownsCurrentList(dialog, currentFrame.list) &&
                NativePanelTree.isDirectChild(currentFrame.inner, currentFrame.filters)
        }.getOrDefault(false)
    }

    /**
     * The final step of every attach and refresh path. It refuses closed sessions and sessions
     * with unresolved cleanup, registers the inner panel and the dialog for cleanup, and sets the
     * flags before the page tree is told it was published.
     */
    internal fun publishAttachment(frame: NativePicker.Frame) {
        val currentSession = sessions[frame.dialog]
            ?: error("picker_session_closed")
        if (!currentSession.open) error("picker_session_closed")
        if (currentSession.cleanupFailure != null) error("picker_cleanup_unresolved")
        currentSession.cleanup.discoverDirect(frame.inner)
        currentSession.cleanup.discoverDirect(frame.dialog)
        currentSession.frame = frame
        currentSession.attached = true
        currentSession.writeAuthorized = true
        currentSession.preparingNativeResults = false
        // If published() throws, write authority is withdrawn again, but attached and frame stay
        // as they were, and the error goes up to the caller's recovery logic.
        try {
            currentSession.page?.tree?.published()
        } catch (error: Throwable) {
            currentSession.writeAuthorized = false
            throw error
        }
        PickerDiagnostics.attached(frame.dialog)
    }

    /**
     * Swaps the enhanced results onto a newly discovered frame. It returns true only when install
     * and publish both succeed. A rollback that recovers the committed page still returns false,
     * so updateImpl skips positioning for that dialog in this pass.
     */
    internal fun attachNativeResults(frame: NativePicker.Frame, fighter: Boolean): Boolean {
        val currentSession = session(frame.dialog)
        val previousPage = currentSession.page
        val previousFrame = currentSession.frame
        // Set before any work, so commands are blocked while the page is rebuilt.
        // publishAttachment clears it again on success.
        currentSession.preparingNativeResults = true
        return runCatching {
            if (!currentSession.open || currentSession.cleanupFailure != null) {
                error("picker_session_unavailable")
            }
            frame.preflight()
            // When the native list object has changed, the old page's dependencies on the old
            // list, the old filters and any header parts that the new frame no longer mounts are
            // retired. The snapshot is dropped because its rows belonged to the old list.
            if (previousFrame != null && previousFrame.list !== frame.list) {
                val retiredHeader = previousFrame.mountedHeaderSnapshot.components
                    .filter { old -> frame.mountedHeaderSnapshot.components.none { it === old } }
                previousPage?.retireDependencies(
                    listOf(previousFrame.list, previousFrame.filters) + retiredHeader,
                )
                currentSession.searchSnapshot = null
            }
            CtrlState.install(frame.dialog, NativePicker::refreshOpenPickers)
            // A pool from an earlier wing attach is released before reinstalling. A missing panel
            // owner, or any release entry that is still unresolved, aborts the attach and leads to
            // stopIntegration.
            currentSession.retainedWings?.get()?.let { rows ->
                val root = rows.panel?.get()
                    ?: error("picker_results_owner_lost")
                currentSession.cleanup.release(root).takeIf { it.isNotEmpty() }
                    ?.let { error("picker_results_cleanup_unresolved:${it.joinToString("|")}") }
                currentSession.retainedWings = null
            }
            if (fighter) installWings(frame) else installWeapons(frame)
            // The install calls can run long enough for the dialog to be closed or replaced, so
            // the session's identity and open flag are checked again before publishing.
            if (sessions[frame.dialog] !== currentSession || !currentSession.open) {
                error("picker_session_closed_during_results")
            }
            publishAttachment(frame)
        }.onFailure { error ->
            val rejected = error as? PickerPageAssembly.UpdateRejected
            // Recovery is possible only when the failure is an UpdateRejected for the page that
            // was already committed, that page is still in place, and the session is still open,
            // authorized and clean.
            val recovered = rejected != null &&
                currentSession.page === previousPage && rejected.page === previousPage &&
                currentSession.open && currentSession.writeAuthorized &&
                currentSession.cleanupFailure == null && rejected.retainsCommittedPage() &&
                runCatching {
                    // This check confirms that the native generation is still this frame before
                    // republishing. Any failure in this block is added to the original error as a
                    // suppressed exception, and recovery is abandoned.
                    check(
                        sessions[frame.dialog] === currentSession &&
                            GameAccess.invoke(frame.dialog, "getInnerPanel") === frame.inner &&
                            NativePicker.ownsCurrentList(frame.dialog, frame.list) &&
                            NativePanelTree.isDirectChild(frame.inner, frame.filters),
                    ) { "picker_native_generation_retired" }
                    // The snapshot and any pending request are dropped, so the next filter request
                    // triggers a full native refresh instead of reusing rows that were never
                    // published.
                    currentSession.searchSnapshot = null
                    currentSession.presentationRequest = null
                    publishAttachment(frame)
                }.onFailure(error::addSuppressed).isSuccess
            // A recovered rollback is only logged; the retry boundary noted in the log means
            // nothing is retried until the user acts. Every other failure disables the integration
            // for this dialog.
            if (recovered) {
                val kind = if (fighter) "wing" else "weapon"
                RFDebugLog.diagnostic(
                    "picker_lifecycle",
                    kind,
                    RFDebugLog.lifecycle(frame.dialog, kind),
                    "picker",
                    "native_results_attach",
                    "failure",
                    "candidate_rolled_back",
                    mapOf(
                        "rootIdentity" to previousPage?.tree?.identity(),
                        "committedRevision" to previousPage?.tree?.revision(),
                        "resultsPublished" to false,
                        "retryBoundary" to "EXPLICIT_ACTION",
                        "errorType" to error.javaClass.simpleName,
                    ),
                )
            } else stopIntegration(frame.dialog, frame, "native_results_attach_failed", error)
        }.isSuccess
    }

    /**
     * Releases everything tracked for the dialog and reports whether that fully succeeded. It is
     * used with closed=true when a dialog goes away, and with closed=false by stopIntegration,
     * which keeps the session. Write authority is cleared first so no maintenance runs on a
     * half-released page.
     */
    internal fun releaseDialogState(dialog: UIPanelAPI, closed: Boolean = true): Boolean {
        val currentSession = sessions[dialog] ?: return true
        currentSession.writeAuthorized = false
        val failures = mutableListOf<String>()
        // Each step's failure is recorded as label:ExceptionName instead of thrown, so every later
        // step still runs.
        fun attempt(label: String, action: () -> Unit) {
            runCatching { action() }
                .onFailure { failures += "$label:${it.javaClass.simpleName}" }
        }
        attempt("discover_dialog") { currentSession.cleanup.discoverDirect(dialog) }
        (currentSession.frame?.inner?.takeIf { it !== dialog })?.let { inner ->
            attempt("discover_inner") { currentSession.cleanup.discoverDirect(inner) }
        }
        // Adds the modifier tracker's panel to the cleanup set, so it is released together with
        // the dialog's other roots.
        CtrlState.installedPanel(dialog)?.let { currentSession.cleanup.include(dialog, it) }
        failures += currentSession.cleanup.release(closed)
        attempt("uninstall_tracker") { CtrlState.uninstall(dialog) }
        val recovery = currentSession.frame
        currentSession.clearAttachment()
        NativePicker.cancelRefresh(dialog)
        // On a partial release the frame is put back, so the session still points at its native
        // surfaces. The dialog is rejected and the failure signature stored, which blocks
        // reattachment and makes later closeDialog calls skip the release.
        if (failures.isNotEmpty()) {
            currentSession.frame = recovery
            if (closed) currentSession.open = false
            failedDialogs.reject(dialog)
            val signature = failures.joinToString("|")
            // The failure is logged only when its signature changes, so an unresolved release does
            // not repeat the same entry on every pass.
            if (currentSession.cleanupFailure != signature) {
                PickerDiagnostics.cleanupFailed(dialog, failures, currentSession.cleanup.pendingCount)
            }
            currentSession.cleanupFailure = signature
            return false
        }
        currentSession.cleanupFailure = null
        // Only a fully clean release with closed=true removes the session and its rejection. With
        // closed=false the session stays open and any earlier rejection stays.
        if (closed) {
            sessions.remove(dialog)
            failedDialogs.remove(dialog)
        }
        return true
    }

    /**
     * Releases the tracked subtrees under the given host panels without closing the dialog, and
     * returns the failure labels. discover_<index> marks a host whose discovery failed. Success
     * does not reset cleanupFailure.
     */
    internal fun retireUiSurfaceParts(dialog: UIPanelAPI, hosts: List<UIPanelAPI>): List<String> {
        val currentSession = session(dialog)
        currentSession.writeAuthorized = false
        val failures = mutableListOf<String>()
        hosts.forEachIndexed { index, host ->
            runCatching { currentSession.cleanup.discoverDirect(host) }
                .onFailure { failures += "discover_$index:${it.javaClass.simpleName}" }
        }
        // Runs even when discovery of some hosts failed, so whatever was discovered is still
        // released.
        failures += currentSession.cleanup.release(false)
        if (failures.isNotEmpty()) {
            NativePicker.cancelRefresh(dialog)
            failedDialogs.reject(dialog)
            val signature = failures.joinToString("|")
            if (currentSession.cleanupFailure != signature) {
                PickerDiagnostics.cleanupFailed(dialog, failures, currentSession.cleanup.pendingCount)
            }
            currentSession.cleanupFailure = signature
        }
        return failures
    }

    /**
     * Removes the enhanced page so settings can change under the same dialog. It returns false
     * whenever the dialog is not in a clean, open, attached state, or when retiring fails.
     */
    internal fun retirePanelForSettings(dialog: UIPanelAPI): Boolean {
        val currentSession = sessions[dialog] ?: return false
        val currentFrame = currentSession.frame ?: return false
        if (!currentSession.open || currentSession.cleanupFailure != null) return false
        currentSession.presentationRequest = null
        // distinct() keeps the dialog from being processed twice when its inner panel is the
        // dialog itself.
        val hosts = listOf(dialog, currentFrame.inner).distinct()
        val failures = retireUiSurfaceParts(dialog, hosts)
        if (failures.isNotEmpty()) return false
        // The release can close or replace the session, so its identity is checked again before
        // any state is cleared.
        if (sessions[dialog] !== currentSession || !currentSession.open) return false
        // A clean release is expected to leave no mounted page. If one remains, the check throws
        // instead of returning false.
        check(currentSession.page == null) { "picker_settings_page_not_retired" }
        // The snapshot, geometry and wing pool are cleared, so the next attach does a full install
        // with fresh geometry instead of a presentation refresh.
        currentSession.searchSnapshot = null
        currentSession.presentationGeometry = null
        currentSession.retainedWings = null
        return true
    }

    /**
     * For a dialog whose cleanup is still unresolved, the release is not attempted again. The
     * session is kept but marked closed, and the close is logged only once. Otherwise a full
     * release runs; if it fails, the session still stays with its failure recorded.
     */
    private fun closeDialog(dialog: UIPanelAPI, reason: String = "dialog_unreachable") {
        if (sessions[dialog]?.cleanupFailure != null) {
            if (sessions[dialog]?.open == true) {
                sessions[dialog]?.open = false
                PickerDiagnostics.closed(dialog, reason)
            }
            return
        }
        releaseDialogState(dialog)
        PickerDiagnostics.closed(dialog, reason)
    }

    /**
     * Returns a copy, because closing dialogs removes entries from sessions while callers iterate.
     */
    private fun trackedDialogs(): List<UIPanelAPI> = sessions.keys.toList()

    private fun openDialogs(): List<UIPanelAPI> = sessions.filterValues { it.open }.keys.toList()

    private fun hasActiveDialogs(): Boolean = sessions.values.any { it.writeAuthorized }

    /**
     * Turns off the enhanced picker for one dialog until it closes. The failing frame is recorded
     * first, so the release and the rollback both act on it. The release uses closed=false, so the
     * session survives and keeps the dialog's open state.
     */
    private fun stopIntegration(dialog: UIPanelAPI, frame: NativePicker.Frame?, reason: String, error: Throwable) {
        weaponState.similarityBatch = null
        frame?.let { session(dialog).frame = it }
        releaseDialogState(dialog, closed = false)
        PickerDiagnostics.attachFailed(dialog, reason, error)
        PickerDiagnostics.detached(dialog, reason)
        // Rollback and uninstall errors are swallowed, so the reject and the fallback diagnostics
        // always follow.
        val rollback = runCatching { frame?.rollbackAttachment() }.getOrNull()
        rollback?.let { PickerDiagnostics.rollback(dialog, it) }
        runCatching { CtrlState.uninstall(dialog) }
        NativePicker.cancelRefresh(dialog)
        // The rejection makes updateImpl skip this dialog in later passes. It is cleared only on
        // close, on an inactive tree or on a campaign reset.
        failedDialogs.reject(dialog)
        PickerDiagnostics.fallback(dialog, reason)
        RFDebugLog.error(
            "Picker integration disabled until dialog close ($reason); rollback=${rollback?.restored}",
            error,
        )
    }

    fun hasOpenPicker(): Boolean = sessions.values.any { it.open }

    /**
     * Saves the source query, sidebar offset and availability, keyed weakly to the current slot
     * button. installWeapons restores them only when the same button object is found on a dialog's
     * first attach.
     */
    internal fun rememberTargetTestBrowse(dialog: UIPanelAPI) {
        val slotButton = NativeTargetTestPicker.slotButton(dialog) ?: return
        targetBrowse = TargetBrowse(
            WeakReference(slotButton),
            weaponState.sourceBrowse.query,
            NativePicker.sidebarScroll(dialog),
            weaponState.availability,
        )
    }

    /**
     * A null kind, meaning the kind of picker is unknown, never allows writes.
     */
    internal fun pickerWritesAllowed(fighter: Boolean?): Boolean = when (fighter) {
        false -> RefitSettings.effectiveWeaponPanelMode == PanelTakeoverMode.ENHANCED
        true -> RefitSettings.effectiveFighterPanelMode == PanelTakeoverMode.ENHANCED
        null -> false
    }

    /**
     * Copies the saved group and priority preferences into the shared search states of the weapon,
     * wing and hull mod pickers.
     */
    fun loadGroupPriorities() {
        weaponState.restoreSortPreferences()
        weaponState.presentation.groupFirst = ItemGroups.priority(ItemGroupKind.WEAPON)
        weaponState.similarWeapons.isEnabled = ItemGroups.priority(ItemGroupKind.WEAPON, ItemPriority.SIMILAR_FIRST)
        weaponState.sameSizeFirst = ItemGroups.priority(ItemGroupKind.WEAPON, ItemPriority.SAME_SIZE_FIRST)
        wingState.presentation.groupFirst = ItemGroups.priority(ItemGroupKind.WING)
        HullModUI.searchState.presentation.groupFirst = ItemGroups.priority(ItemGroupKind.HULLMOD)
    }

    /**
     * Recomputes the rows from the committed snapshot's full spec list and compares them with what
     * is displayed. A missing snapshot, a state whose list is null in the snapshot, or any change
     * in row identity or order triggers a full native filter refresh. When the rows are the same,
     * only the empty-result text can change.
     */
    fun requestResultsUpdate(dialog: UIPanelAPI, state: PickerState) {
        val snapshot = sessions[dialog]?.searchSnapshot
        val displayed = when {
            snapshot == null -> null
            state is WeaponState -> snapshot.weapons?.let { weapons ->
                UiPerformance.measure(dialog, "weapon", UiPerformance.Operation.FILTER) {
                    evaluateWeaponResults(
                        dialog,
                        weapons,
                        state,
                        ItemGroups.selectionSnapshot(ItemGroupKind.WEAPON, state),
                    ).items
                }
            }
            // Uses the same filter and sort as installWings, keyed on fighter points, so an
            // unchanged selection gives the same row order and the comparison holds.
            state is WingState -> snapshot.wings?.let { wings ->
                UiPerformance.measure(dialog, "wing", UiPerformance.Operation.FILTER) {
                    val groups = ItemGroups.selectionSnapshot(ItemGroupKind.WING, state)
                    val criteria = FeatureSelection.snapshot(state)
                    PickerOrdering.sortWings(
                        wings.filter { SelectionEngine.accepts(it, criteria, groups = groups) },
                        state,
                        groups,
                    )
                }
            }
            else -> null
        }
        if (snapshot == null || displayed == null || !presentationRowsMatch(snapshot.displayed, displayed)) {
            NativePicker.requestEnhancedFiltersChanged(dialog); return
        }
        // A diagnosis is computed only when no rows remain. The checkNotNull calls always pass
        // here, because a null list would already have produced a null displayed value and
        // returned above.
        val emptyExplanation = if (displayed.isNotEmpty()) "" else when {
            state is WeaponState -> EmptyResultDiagnosis.weapons(checkNotNull(snapshot.weapons), state, ItemGroups.selectionSnapshot(ItemGroupKind.WEAPON, state))
            state is WingState -> EmptyResultDiagnosis.wings(checkNotNull(snapshot.wings), state, ItemGroups.selectionSnapshot(ItemGroupKind.WING, state))
            else -> snapshot.emptyExplanation
        }
        val currentSession = checkNotNull(sessions[dialog])
        // A request is queued when the empty text changed. An already pending request is replaced,
        // so the newest text wins. For example, a filter that removes nothing and leaves the text
        // unchanged queues nothing.
        if (
            emptyExplanation != snapshot.emptyExplanation ||
            currentSession.presentationRequest != null
        ) {
            currentSession.presentationRequest = PresentationRequest(snapshot, emptyExplanation)
        }
    }

    /**
     * Acts only on write-authorized sessions. Native filters are reset before the shared state, so
     * the result tells whether the native list will rebuild by itself.
     */
    internal fun clearFilters(dialog: UIPanelAPI) {
        val currentSession = sessions[dialog]?.takeIf { it.writeAuthorized } ?: return
        val result = NativePicker.resetNativeFilters(dialog)
        val state: PickerState = if (currentSession.fighter) wingState else weaponState
        when (state) {
            is WeaponState -> state.clearFilters()
            else -> (state as WingState).clearFilters()
        }
        // UNCHANGED means the native list will not rebuild, so the enhanced rows are checked
        // directly and a presentation refresh is queued. Any other result triggers a full native
        // refresh.
        if (result == NativePicker.FilterResetResult.UNCHANGED) {
            requestResultsUpdate(dialog, state)
            requestPresentationRefresh(dialog)
        } else NativePicker.requestFiltersChanged(dialog)
    }

    /**
     * Display options are applied before filtering, so the current sort policy and ammo-recovery
     * setting affect both the match and the order. The returned order carries the rows plus the
     * evidence that installWeapons stores as the similarity batch.
     */
    internal fun evaluateWeaponResults(
        dialog: UIPanelAPI,
        specs: List<WeaponSpecAPI>,
        state: WeaponState,
        groups: SelectionEngine.Groups,
    ): PickerOrdering.WeaponOrder {
        state.applyDisplayOptions(WeaponSortPolicy.current(), RefitSettings.showWeaponAmmoRecoveryFilter)
        val matches = UiPerformance.measureRows(dialog, "weapon", UiPerformance.Operation.FILTER_MATCH, { specs.size }) {
            val criteria = FeatureSelection.snapshot(state)
            specs.filter { SelectionEngine.accepts(it, criteria, groups = groups) }
        }
        return UiPerformance.measureRows(dialog, "weapon", UiPerformance.Operation.SORT, { matches.size }) {
            EvaluateWeaponOrder(state, matches, groups)()
        }
    }

    /**
     * Resets all shared picker state for a new campaign. Every tracked dialog is released as
     * closed, and the gates, the per-root cache and the search documents are cleared, so nothing
     * from the previous campaign carries over.
     */
    fun newCampaign() {
        targetBrowse = null
        weaponState.reset()
        wingState.reset()
        weaponState.restoreSortPreferences()
        weaponState.sourceBrowse.view = HullModSourceView.MOD
        wingState.sourceBrowse.view = HullModSourceView.MOD
        weaponState.sourceBrowse.scroll.clear()
        wingState.sourceBrowse.scroll.clear()
        weaponState.sourceBrowse.editor.reset()
        wingState.sourceBrowse.editor.reset()
        weaponState.sourceBrowse.query = ""
        wingState.sourceBrowse.query = ""
        weaponState.input.knownModSources.clear()
        wingState.input.knownModSources.clear()
        weaponState.knownDesignGroups.clear()
        wingState.knownDesignGroups.clear()
        weaponState.knownDesignGroupNames.clear()
        wingState.knownDesignGroupNames.clear()
        trackedDialogs().forEach {
            releaseDialogState(it)
            PickerDiagnostics.closed(it, "campaign_reset")
        }
        failedDialogs.clear()
        refitTreeActive.clear()
        SearchDocuments.clear()
    }

    /**
     * Timing is recorded only when discovery is active and at least one panel mode is ENHANCED. An
     * inactive pass flushes the collected metrics for the root first.
     */
    fun update(root: UIPanelAPI, discoveryActive: Boolean, throttleDiscovery: Boolean = false): Boolean {
        if (!discoveryActive) UiPerformance.flush(root, "picker")
        return if (discoveryActive && (
                pickerWritesAllowed(fighter = false) || pickerWritesAllowed(fighter = true)
                )
        ) UiPerformance.measure(root, "picker", UiPerformance.Operation.INTEGRATION) {
            updateImpl(root, discoveryActive, throttleDiscovery)
        }
        else updateImpl(root, discoveryActive, throttleDiscovery)
    }

    /**
     * Runs one pass for a root in this order: close dialogs that are gone, flush filter requests,
     * apply queued presentation refreshes, maintain attached dialogs, then maybe scan the tree and
     * attach new pickers. It returns whether the refit tree or any write-authorized dialog is
     * active.
     */
    internal fun updateImpl(root: UIPanelAPI, discoveryActive: Boolean, throttleDiscovery: Boolean): Boolean {
        // Once discovery is inactive, every tracked dialog is closed, rejections are forgotten and
        // the cached result for this root is removed, so the next active pass starts fresh.
        if (!discoveryActive) {
            weaponState.similarityBatch = null
            if (hasOpenPicker()) CtrlState.endAltLifecycle()
            trackedDialogs().forEach { closeDialog(it, reason = "refit_tree_inactive") }
            failedDialogs.clear()
            refitTreeActive.remove(root)
            return false
        }
        // Open dialogs no longer mounted under the root are closed before any refresh, so no
        // refresh writes to a detached panel.
        val unreachableDialogs = openDialogs().filterNot { NativePanelTree.isMountedUnder(root, it) }
        unreachableDialogs.forEach {
            weaponState.similarityBatch = null
            closeDialog(it)
        }
        if (unreachableDialogs.isNotEmpty()) CtrlState.endAltLifecycle()
        // Wing dialogs first try a local refresh from their retained row pool; the second handler
        // refreshes a requested filter directly.
        val refreshedFilter = NativePicker.flushRequestedFilters(
            ::refreshRetainedWings,
            { dialog -> NativePicker.refreshRequestedFilter(dialog) },
        )
        // Requests are collected first because refreshPresentation and stopIntegration change the
        // sessions while the loop runs.
        sessions.mapNotNull { (dialog, currentSession) ->
            currentSession.presentationRequest?.let { dialog to it }
        }.forEach { (dialog, request) ->
            val currentSession = sessions[dialog] ?: return@forEach
            // A request is applied only if it has not been replaced since it was collected, the
            // page tree is ACTIVE, writes are still allowed and the native comparison does not
            // control positioning. Otherwise it stays queued for a later pass.
            if (
                currentSession.presentationRequest === request &&
                currentSession.writeAuthorized &&
                currentSession.page?.tree?.state() == UiTreeState.ACTIVE &&
                pickerWritesAllowed(currentSession.fighter) &&
                !NativePicker.nativeComparisonOwnsPosition(dialog)
            ) {
                currentSession.presentationRequest = null
                refreshPresentation(dialog, request)
            }
        }
        // The dialog and fighter pairs are copied before the loop, because stopIntegration changes
        // the sessions while the loop runs.
        sessions.filterValues { it.writeAuthorized }.map { (dialog, currentSession) ->
            dialog to currentSession.fighter
        }.forEach { (dialog, fighter) ->
            if (!pickerWritesAllowed(fighter)) {
                sessions[dialog]?.writeAuthorized = false
                return@forEach
            }
            runCatching {
                // An observed comparison measurement triggers a presentation refresh. The logged
                // width is the frame's comparisonTooltipWidth after polling.
                if (!fighter && sessions[dialog]?.frame?.pollComparisonMeasurement() == true) {
                    requestPresentationRefresh(dialog)
                    RFDebugLog.diagnostic(
                        "picker_lifecycle",
                        "weapon",
                        RFDebugLog.lifecycle(dialog, "weapon"),
                        "picker",
                        "comparison_measure",
                        "success",
                        "native_comparison_observed",
                        mapOf(
                            "width" to sessions[dialog]?.frame?.comparisonTooltipWidth,
                            "nativeRestored" to true,
                            "presentationRefreshRequested" to true,
                        ),
                    )
                }
                PickerDiagnostics.modifierMaintenance(dialog, true)
                UiPerformance.measure(
                    dialog,
                    if (fighter) "wing" else "weapon",
                    UiPerformance.Operation.MAINTENANCE,
                ) { NativePicker.maintain(dialog, fighter) }
                PickerDiagnostics.modifierMaintenance(dialog, false)
            }.onFailure { error ->
                stopIntegration(
                    dialog,
                    sessions[dialog]?.frame,
                    "maintenance_exception",
                    error,
                )
            }
        }
        // Whether the tree is scanned depends on the gate, the throttle flag, and whether any
        // dialog is active or a filter was just refreshed.
        val shouldDiscover = UiPerformance.measure(root, "picker", UiPerformance.Operation.DISCOVERY_CHECK) {
            DiscoveryAllowed(
                root,
                throttleDiscovery,
                hasActiveDialogs() || refreshedFilter,
            )()
        }
        // When the scan is skipped, the result cached by the last scan for this root is used.
        if (!shouldDiscover) return refitTreeActive[root] == true || hasActiveDialogs()
        val descendants = UiPerformance.measure(root, "picker", UiPerformance.Operation.DISCOVERY) {
            DescendantsProvider(root)()
        }
        // Refit panels are chosen by the class-name prefix of the game's refit UI package.
        val refitPanels = descendants.filter { it.javaClass.name.startsWith("com.fs.starfarer.coreui.refit.") }
        val refitTreePresent = refitPanels.isNotEmpty()
        refitTreeActive[root] = refitTreePresent
        // Dialogs are compared by identity, not by equals.
        val reachable = Collections.newSetFromMap(IdentityHashMap<UIPanelAPI, Boolean>())
        reachable.addAll(descendants)
        // The open dialogs are listed before closing, because closeDialog can remove sessions. The
        // list only decides whether to end the Alt-key lifecycle.
        val closedDialogs = openDialogs().filterNot { it in reachable }
        trackedDialogs().filterNot { it in reachable }.forEach { closeDialog(it) }
        if (closedDialogs.isNotEmpty()) CtrlState.endAltLifecycle()
        // A candidate must expose getInnerPanel, notifyFilterChanged and at least one picked-spec
        // getter, each with no arguments.
        val pickerCandidates = refitPanels
            .filter { dialog ->
                GameAccess.getMethodsMatching(dialog, "getInnerPanel", 0).isNotEmpty() &&
                    GameAccess.getMethodsMatching(dialog, "notifyFilterChanged", 0).isNotEmpty() &&
                    (GameAccess.getMethodsMatching(dialog, "getPickedWeaponSpec", 0).isNotEmpty() ||
                        GameAccess.getMethodsMatching(dialog, "getPickedFighterSpec", 0).isNotEmpty())
            }
        pickerCandidates.forEach { dialog ->
            val weapon = GameAccess.getMethodsMatching(dialog, "getPickedWeaponSpec", 0).isNotEmpty()
            // When a dialog exposes both getters, the weapon getter wins and the dialog is treated
            // as a weapon picker.
            val wing = !weapon && GameAccess.getMethodsMatching(dialog, "getPickedFighterSpec", 0).isNotEmpty()
            // beginDialog runs once per opening, not on every pass while the dialog stays open.
            val isNewDialog = sessions[dialog]?.open != true
            if (isNewDialog) SourceChoices.beginDialog((if (wing) wingState else weaponState))
            // The session is marked open with its kind even when writes are not allowed, so
            // hasOpenPicker and close tracking still include it.
            session(dialog).let {
                it.open = true
                it.fighter = wing
            }
            if (!pickerWritesAllowed(wing)) return@forEach
            // Dialogs with unresolved cleanup, or rejected by an earlier failure, are left native.
            if (sessions[dialog]?.cleanupFailure != null || !failedDialogs.permits(dialog)) return@forEach
            var attachmentFrame: NativePicker.Frame? = null
            runCatching {
                val discovery = UiPerformance.measure(
                    dialog,
                    if (weapon) "weapon" else "wing",
                    UiPerformance.Operation.DISCOVERY,
                ) { NativePicker.discover(dialog) }
                val frame = discovery.frame
                PickerDiagnostics.discovered(
                    dialog,
                    pickerCandidates.size,
                    frame != null,
                    discovery.listCandidateCount == 1,
                    frame?.canResize() ?: false,
                    discovery.listCandidateCount,
                    discovery.filterCandidateCount,
                    discovery.reason,
                )
                // A failed discovery is reported as a fallback only when its reason ends in
                // _ambiguous. If no frame is found, the pass goes on to positioning for a dialog
                // that is already attached.
                if (frame == null && discovery.reason?.endsWith("_ambiguous") == true) {
                    PickerDiagnostics.fallback(dialog, discovery.reason)
                }
                if (frame != null) {
                    PickerDiagnostics.nativeListRebuilt(dialog)
                    // A frame whose dimensions cannot be resized is skipped for this pass without
                    // being rejected, so a later scan can try again.
                    if (!frame.canResize()) {
                        PickerDiagnostics.fallback(dialog, "dimensions_not_unique")
                        RFDebugLog.info("Picker skipped: dimensions not uniquely identified on ${dialog.javaClass.name}")
                        return@forEach
                    }
                    UiPerformance.measure(
                        dialog,
                        if (weapon) "weapon" else "wing",
                        UiPerformance.Operation.PICKER_PREFLIGHT,
                    ) { frame.preflight() }
                    attachmentFrame = frame
                    PickerDiagnostics.measured(dialog, frame)
                    PickerDiagnostics.attachStarted(dialog)
                    PickerDiagnostics.nativeTreeModified(dialog)
                    // The stage label only separates timing for a reattach from timing for a first
                    // attach.
                    val attachStage = if (sessions[dialog]?.attached == true) {
                        UiPerformance.Operation.PICKER_REATTACH
                    } else {
                        UiPerformance.Operation.PICKER_INITIAL_ATTACH
                    }
                    val attached = UiPerformance.measure(
                        dialog,
                        if (weapon) "weapon" else "wing",
                        attachStage,
                    ) {
                        attachNativeResults(frame, wing)
                    }
                    // A failed or rolled-back attach skips positioning and layering for this pass;
                    // attachNativeResults has already handled the failure.
                    if (!attached) return@forEach
                }
                // Positioning runs only when no new frame was attached this pass, because
                // installing a new frame already lays it out. Elevation runs in both cases. A new
                // frame then keeps its geometry recovery and becomes the session's frame.
                sessions[dialog]?.takeIf { it.writeAuthorized }?.let {
                    if (attachmentFrame == null) {
                        UiPerformance.measure(
                            dialog,
                            if (weapon) "weapon" else "wing",
                            UiPerformance.Operation.PICKER_POSITION,
                        ) { NativePicker.position(dialog, weapon) }
                    }
                    UiPerformance.measure(
                        dialog,
                        if (weapon) "weapon" else "wing",
                        UiPerformance.Operation.PICKER_LAYER,
                    ) { NativePicker.elevate(dialog) }
                    attachmentFrame?.let { replacementFrame ->
                        replacementFrame.retainGeometryRecovery()
                        session(dialog).frame = replacementFrame
                    }
                }
            }.onFailure { error ->
                stopIntegration(
                    dialog,
                    attachmentFrame ?: sessions[dialog]?.frame,
                    "attach_exception",
                    error,
                )
            }
        }
        return refitTreePresent || hasActiveDialogs()
    }

    /**
     * Records the mod sources of the given specs in the state and returns them for the page's
     * source controls.
     */
    internal fun rememberSources(specs: List<WithSourceMod>, state: PickerState): List<ModSource> =
        PickerSourceInventory.populate(specs, state)

    /**
     * Runs only on a first attach. It clears the source search, takes the selection mode from the
     * settings and, in EXCLUSIVE mode, resolves a conflict by the current view. For example, with
     * view MOD and both mods and design types selected, the design types are cleared.
     */
    private fun configureSourceMode(state: PickerState) {
        state.sourceBrowse.editor.reset()
        state.sourceBrowse.query = ""
        state.sourceSelectionMode = RefitSettings.pickerSourceSelectionMode
        if (
            state.sourceSelectionMode == HullModSourceSelectionMode.EXCLUSIVE &&
            state.selectedSourceModIds.isNotEmpty() &&
            state.selectedDesignTypes.isNotEmpty()
        ) {
            if (state.sourceBrowse.view == HullModSourceView.MOD) state.selectedDesignTypes = emptySet()
            else state.selectedSourceModIds = emptySet()
        }
    }

    /**
     * Records each distinct surface's bounds relative to the dialog. x is the offset from the
     * dialog's left edge and y is the distance down from the dialog's top edge.
     */
    private fun nativeProjection(dialog: UIPanelAPI, surfaces: List<UIComponentAPI>) = surfaces
        .distinct().map { surface ->
            surface to LayoutRect(
                surface.left - dialog.left,
                dialog.top - surface.top,
                surface.width,
                surface.height,
            )
        }

    /**
     * Returns one entry for each surface that moved or resized since the before list was taken. An
     * empty result means the native layout is unchanged.
     */
    private fun changedNativeProjection(
        dialog: UIPanelAPI,
        before: List<Pair<UIComponentAPI, LayoutRect>>,
    ): List<Map<String, String>> = before.mapNotNull { (surface, bounds) ->
        val current = LayoutRect(
            surface.left - dialog.left,
            dialog.top - surface.top,
            surface.width,
            surface.height,
        )
        // Positions may differ by float round-off from the subtractions.
        val xTolerance = Math.ulp(surface.left) + Math.ulp(dialog.left) + Math.ulp(bounds.x)
        val yTolerance = Math.ulp(surface.top) + Math.ulp(dialog.top) + Math.ulp(bounds.y)
        val unchanged = bounds.width == current.width && bounds.height == current.height &&
            kotlin.math.abs(bounds.x - current.x) <= xTolerance &&
            kotlin.math.abs(bounds.y - current.y) <= yTolerance
        if (unchanged) null else mapOf(
            "surface" to surface.javaClass.name,
            "before" to bounds.toString(),
            "after" to current.toString(),
        )
    }

    /**
     * Takes a snapshot of the native layout, including header parts and the current page carrier,
     * before publishing. A rejected publish that left native geometry moved is wrapped in
     * IllegalStateException, so callers no longer see an UpdateRejected and do not attempt their
     * rollback recovery.
     */
    internal fun publishWithNativeProjection(
        frame: NativePicker.Frame,
        arrangement: PickerPageArrangement,
    ) {
        val before = nativeProjection(
            frame.dialog,
            listOf(
                frame.dialog,
                frame.inner,
                frame.list,
                frame.filters,
            ) + frame.mountedHeaderSnapshot.components +
                listOfNotNull(sessions[frame.dialog]?.page?.carrier?.panel),
        )
        try {
            arrangement.publish(
                frame.prepareLayout(arrangement.plan, arrangement.columns, true),
            )
            PickerDiagnostics.dumpLayout(frame)
        } catch (rejected: PickerPageAssembly.UpdateRejected) {
            if (changedNativeProjection(frame.dialog, before).isNotEmpty()) {
                throw IllegalStateException("picker_candidate_native_projection_changed", rejected)
            }
            throw rejected
        }
    }

    /**
     * A null presentation means a full install: columns are set, native rows reordered, geometry
     * and the similarity reference captured. A non-null presentation re-renders the page from that
     * snapshot and leaves native order and captured state alone.
     */
    private fun installWeapons(frame: NativePicker.Frame, presentation: SearchSnapshot? = null) {
        // The saved target context is reused only when its slot button is the very object this
        // dialog shows, and only on the dialog's first attach.
        val target = targetBrowse
            ?.takeIf { it.slotButton.get() === NativeTargetTestPicker.slotButton(frame.dialog) }
        if (sessions[frame.dialog]?.attached != true) configureSourceMode(weaponState)
        if (target != null && sessions[frame.dialog]?.attached != true) {
            weaponState.sourceBrowse.query = target.sourceQuery
            weaponState.sourceBrowse.editor.currentSearch = target.sourceQuery
            NativePicker.rememberSidebarScroll(frame.dialog, target.sidebarOffset)
            NativePicker.setAvailability(frame.filters, target.availability)
            NativePicker.requestFiltersChanged(frame.dialog)
        }
        // After the first attach the context is discarded whether or not it matched, so it can
        // never leak into a later picker.
        if (sessions[frame.dialog]?.attached != true) targetBrowse = null
        if (presentation == null) session(frame.dialog).presentationGeometry = NativePicker.retainedGeometry(frame)

        // Stays -1 until the rows have been read; the metric lambda reads it after the measured
        // block finishes.
        var candidateCount = -1
        val entries = UiPerformance.measureRows(
            frame.dialog,
            "weapon",
            UiPerformance.Operation.CANDIDATE_READ,
            { candidateCount },
        ) {
            val candidates = NativePicker.entries(frame.list, WeaponSpecAPI::class.java)
            candidateCount = candidates.size
            candidates
        }
        val state = weaponState
        // Kept as a Result, so the diagnostic below can tell apart a dialog with no mounted item
        // from a read that failed.
        val mountedRead = runCatching {
            GameAccess.invoke(frame.dialog, "getOther") as? WeaponSpecAPI
        }
        if (presentation == null) state.similarityReference = mountedRead.getOrNull()
        val slot = GameAccess.uniqueFieldValue(frame.dialog, WeaponSlotAPI::class.java)
        state.slotSize = slot?.slotSize
        // The key is the slot size name and weapon type name joined by a colon. It stays null when
        // the dialog has no unique slot field, which leaves the favorites empty.
        state.favoriteSlotKey = slot?.let { "${it.slotSize.name}:${it.weaponType.name}" }
        state.favoriteWeaponIds = state.favoriteSlotKey?.let(FavoriteWeapons::idsForSlot) ?: emptySet()
        val sources = UiPerformance.measure(frame.dialog, "weapon", UiPerformance.Operation.SOURCE_CLASSIFY) {
            rememberSources(presentation?.weapons ?: entries.mapNotNull { it.spec }, state)
        }
        val allSpecs = presentation?.weapons ?: entries.mapNotNull { it.spec }
        val availableKinds = allSpecs.map { it.type }.toSet()
        val selectedKind = state.weaponKind
        // A weapon kind filter that no candidate here can match is dropped.
        if (selectedKind != null && selectedKind !in availableKinds) state.weaponKind = null
        val groups = ItemGroups.selectionSnapshot(ItemGroupKind.WEAPON, state)
        // A presentation refresh reuses the committed row order as is. A full install computes the
        // order and stores its evidence as the similarity batch.
        val ordered = presentation?.displayed?.map { it as WeaponSpecAPI } ?: run {
            val order = evaluateWeaponResults(frame.dialog, allSpecs, state, groups)
            state.similarityBatch = order.evidence
            order.items
        }
        val emptyExplanation = presentation?.emptyExplanation ?: if (ordered.isEmpty()) {
            EmptyResultDiagnosis.weapons(allSpecs, state, groups)
        } else ""
        val searchSnapshot = SearchSnapshot(allSpecs, null, ordered, emptyExplanation)
        val availabilityEnabled = NativePicker.availabilityEnabled(frame.filters)
        state.availability = NativePicker.availabilityMode(frame.filters)
        val arrangement = UiPerformance.measure(
            frame.dialog,
            "weapon",
            UiPerformance.Operation.PICKER_CONTROL_PREPARE,
        ) {
            preparePage(
                frame,
                state,
                sources,
                ordered,
                entries,
                emptyExplanation,
                availableKinds,
                availabilityEnabled,
            )
        }
        // The item width is the list width minus the gaps between columns, divided by the columns,
        // and at least 1. For example, 600 wide with a pad of 10 and 3 columns gives (600 - 20) /
        // 3, about 193.3.
        val contentWidth = arrangement.plan.bounds(PickerSlot.RESULT_LIST).width
        val nativeItemWidth = ((
            contentWidth - ((GameAccess.invoke(frame.list, "getItemPad") as Number).toFloat() * (arrangement.columns - 1))
            ) / arrangement.columns).coerceAtLeast(1f)
        // Only full installs change native columns and order, because a presentation refresh has
        // already confirmed that the native rows match the snapshot.
        if (presentation == null) NativePicker.setListColumns(frame.list, arrangement.columns)
        if (presentation == null) UiPerformance.measureRows(
            frame.dialog,
            "weapon",
            UiPerformance.Operation.NATIVE_REORDER,
            { ordered.size },
        ) {
            NativePicker.reorder(frame.list, entries, ordered, nativeItemWidth)
        }
        // The mounted weapon comes from the equipment context for the slot; a failed spec read
        // leaves mountedSpec null.
        val mountedWeapon = NativeEquipmentContext.installedWeapon(frame.dialog, slot)
        val mountedSpec = runCatching { mountedWeapon?.spec }.getOrNull()
        if (state.similarityReference == null) {
            PickerDiagnostics.mountedItemSkipped(
                frame,
                "weapon",
                if (mountedRead.isSuccess) "no_mounted_item" else "mounted_state_unresolved",
            )
        }
        state.similarityReference?.let { reference ->
            InstalledItemDecorations.contribute(
                arrangement.page,
                frame,
                "weapon",
                reference.weaponId,
                NativePicker.mountedWeaponSurface(frame, reference),
                arrangement.plan,
            )
        }
        val information = UiPerformance.measure(frame.dialog, "weapon", UiPerformance.Operation.DECORATION_ATTACH) {
            InstallWeaponsInformation(arrangement, frame, state)()
        }
        // The inspector falls back to the mounted spec when there is no similarity reference. Its
        // bounds are given as a lambda so it can read them again after layout.
        if (RefitSettings.weaponDetailMode != DetailActivationMode.DISABLED) {
            WeaponDetailInspector.contribute(
                arrangement.page,
                frame,
                arrangement.inspectorBounds,
                state.similarityReference ?: mountedSpec,
                mountedWeapon,
                InstallWeaponsSidebarSurface(arrangement),
                information,
            )
        }
        UiPerformance.measure(frame.dialog, "weapon", UiPerformance.Operation.PICKER_CONTROL_PUBLISH) {
            publishWithNativeProjection(frame, arrangement)
        }
        // The snapshot is committed only after publishing succeeds, so a failure leaves the
        // previous snapshot in place.
        session(frame.dialog).searchSnapshot = searchSnapshot
    }

    /**
     * A local redraw used while flushing filter requests. It applies only to write-authorized wing
     * sessions. It returns false, through the fallback log, when no pool survives. Exceptions
     * thrown by validation stop the integration for the dialog.
     */
    internal fun refreshRetainedWings(dialog: UIPanelAPI): Boolean {
        if (sessions[dialog]?.takeIf { it.writeAuthorized }?.fighter != true) return false
        val retained = sessions[dialog]?.retainedWings?.get() ?: return localRefreshFallback(
            dialog,
            "pool_unavailable",
        )
        return runCatching {
            UiPerformance.measureRows(
                dialog,
                "wing",
                UiPerformance.Operation.PICKER_LOCAL_REFRESH,
                { retained.entries.size },
            ) { refreshRetainedWingsImpl(dialog, retained) }
        }.getOrElse { error ->
            RFDebugLog.diagnostic(
                "picker_lifecycle",
                "wing",
                RFDebugLog.lifecycle(dialog, "wing"),
                "picker",
                "local_refresh",
                "failure",
                "retained_validation_failed",
                mapOf("candidateRows" to retained.entries.size, "errorType" to error.javaClass.name),
            )
            stopIntegration(dialog, sessions[dialog]?.frame, "retained_validation_failed", error)
            false
        }
    }

    /**
     * Re-renders the page from the committed snapshot without reordering native rows. It uses the
     * request's explanation only when the request was built from the snapshot that is still
     * committed. It returns quietly if the frame, snapshot or list ownership is gone.
     */
    private fun refreshPresentation(dialog: UIPanelAPI, request: PresentationRequest) {
        val previous = sessions[dialog]?.frame ?: return
        val committed = sessions[dialog]?.searchSnapshot ?: return
        val snapshot = if (request.base === committed) {
            committed.copy(emptyExplanation = request.emptyExplanation)
        } else committed
        if (!NativePicker.ownsCurrentList(dialog, previous.list)) return
        val wing = sessions[dialog]?.takeIf { it.writeAuthorized }?.fighter ?: false
        val pool = sessions[dialog]?.retainedWings?.get()
        // The native bounds are captured before the rebuild, including the surfaces of the
        // retained geometry, so that failure handling can check whether native layout moved.
        val nativeBounds = runCatching {
            nativeProjection(dialog, listOf(previous.dialog, previous.inner, previous.list, previous.filters) +
                (sessions[dialog]?.presentationGeometry?.surfaces.orEmpty().mapNotNull { it.component.get() }))
        }.getOrNull()
        var candidate: NativePicker.Frame? = null
        runCatching {
            checkNotNull(nativeBounds) { "presentation_geometry_unreadable" }
            val nativeRows: List<Any> = if (wing) {
                NativePicker.entries(previous.list, FighterWingSpecAPI::class.java).mapNotNull { it.spec }
            } else NativePicker.entries(previous.list, WeaponSpecAPI::class.java).mapNotNull { it.spec }
            // A re-render is valid only if the native list still shows exactly the committed rows;
            // otherwise it fails with presentation_rows_changed.
            check(presentationRowsMatch(snapshot.displayed, nativeRows)) { "presentation_rows_changed" }
            val frame = checkNotNull(NativePicker.retainedFrame(
                dialog,
                previous.list,
                previous.filters,
                sessions[dialog]?.presentationGeometry ?: error("presentation_geometry_unavailable"),
            )) { "presentation_frame_unavailable" }
            candidate = frame
            frame.preflight()
            // A weapon frame rebuilt from retained geometry takes over the previous frame's
            // comparison measurement, so it does not have to measure again.
            if (!wing) frame.inheritComparisonMeasurement(previous)
            if (wing) installWings(frame, pool?.entries, presentation = snapshot) else installWeapons(frame, snapshot)
            frame.retainGeometryRecovery()
            publishAttachment(frame)
            RFDebugLog.diagnostic(
                "picker_lifecycle",
                if (wing) "wing" else "weapon",
                RFDebugLog.lifecycle(dialog, if (wing) "wing" else "weapon"),
                "picker",
                "presentation_refresh",
                "success",
                fields = mapOf(
                    "selectionUnchanged" to true,
                    "nativeRows" to nativeRows.size,
                    "nativeReorder" to false,
                    "writeAuthorityRestored" to session(dialog).writeAuthorized,
                    "trackedCleanupRoots" to session(dialog).cleanup.pendingCount,
                ),
            )
        }.onFailure { error ->
            val rejected = error as? PickerPageAssembly.UpdateRejected
            val owner = sessions[dialog]
            val changedNativeBounds = runCatching { nativeBounds?.let { changedNativeProjection(dialog, it) } }.getOrNull()
            // The failure counts as a harmless rollback only if it is an UpdateRejected for the
            // current page, the session still owns the previous frame, the committed page is kept,
            // native bounds are unchanged, and the retained geometry still resolves to the
            // previous frame.
            val recovered = rejected != null && owner?.writeAuthorized == true &&
                owner.page === rejected.page && owner.frame === previous &&
                rejected.retainsCommittedPage() && changedNativeBounds?.isEmpty() == true &&
                runCatching {
                    owner.presentationGeometry?.let { geometry ->
                        NativePicker.retainedFrame(dialog, previous.list, previous.filters, geometry) === previous
                    } ?: false
                }.getOrDefault(false)
            if (recovered) {
                RFDebugLog.diagnostic(
                    "picker_lifecycle",
                    if (wing) "wing" else "weapon",
                    RFDebugLog.lifecycle(dialog, if (wing) "wing" else "weapon"),
                    "picker",
                    "presentation_refresh",
                    "failure",
                    "candidate_rolled_back",
                    mapOf(
                        "rootIdentity" to rejected?.page?.tree?.identity(),
                        "committedRevision" to rejected?.page?.tree?.revision(),
                        "nativeReorder" to false,
                        "nativeGeometryUnchanged" to true,
                    ),
                )
            } else {
                // An unrecovered rejection that moved native geometry logs the changed surfaces
                // before the integration is stopped.
                if (rejected != null && changedNativeBounds?.isNotEmpty() == true) {
                    RFDebugLog.diagnostic(
                        "picker_lifecycle",
                        if (wing) "wing" else "weapon",
                        RFDebugLog.lifecycle(dialog, if (wing) "wing" else "weapon"),
                        "picker",
                        "presentation_refresh",
                        "failure",
                        "candidate_native_geometry_changed",
                        mapOf("nativeGeometryChanges" to changedNativeBounds),
                    )
                }
                stopIntegration(dialog, candidate ?: previous, "presentation_refresh_failed", error)
            }
        }
    }

    /**
     * Redraws a wing picker from its retained row pool, provided nothing native has changed since
     * the pool was captured. Each weak reference, the mount and the list ownership are checked
     * first, and rejectionReason compares the current rows, checkbox states, wing index and
     * variant wings with the captured ones. Any mismatch only logs a fallback and returns false.
     */
    private fun refreshRetainedWingsImpl(
        dialog: UIPanelAPI,
        retained: RetainedPickerRows<FighterWingSpecAPI>,
    ): Boolean {
        fun fallback(reason: String, nativeRows: Int? = null): Boolean = localRefreshFallback(
            dialog,
            reason,
            mapOf("candidateRows" to retained.entries.size, "nativeRows" to nativeRows),
        )
        val list = retained.list.get() ?: return fallback("list_reference_lost")
        val filters = retained.filters.get() ?: return fallback("filters_reference_lost")
        val holder = retained.panel?.get() ?: return fallback("holder_reference_lost")
        if (!NativePanelTree.isMountedUnder(dialog, holder)) return fallback("holder_unmounted")
        if (!NativePicker.ownsCurrentList(dialog, list)) return fallback("list_not_current_inner")
        val nativeRows = (GameAccess.invoke(list, "getItems") as? Collection<*>)?.filterNotNull()
            ?: return fallback("native_rows_unavailable")
        // Reads the same three checkbox indices that installWings stored in the holder, so the
        // values are compared position by position.
        val filterValues = (3..5).map { GameAccess.invoke(filters, "isChecked", it) == true }
        val wingIndex = runCatching {
            (GameAccess.invoke(dialog, "getWingIndex") as? Number)?.toInt()
        }.getOrNull()
        val carrier = UiPerformance.measure(
            dialog,
            "wing",
            UiPerformance.Operation.PICKER_MOUNTED_CONTEXT,
        ) { NativeEquipmentContext.wingCarrier(dialog) }
            ?: return fallback("ship_unavailable", nativeRows.size)
        // The carrier's variant supplies the wing list that the pool was captured against.
        val variant = carrier.variant
            ?: return fallback("variant_unavailable", nativeRows.size)
        val variantWings = variant.wings.toList()
        val reason = retained.rejectionReason(
            nativeRows,
            filterValues,
            wingIndex,
            variantWings,
            listOf(carrier, variant),
        )
        if (reason != null) return fallback(reason, nativeRows.size)
        var candidate: NativePicker.Frame? = null
        return runCatching {
            val frame = UiPerformance.measureRows(
                dialog,
                "wing",
                UiPerformance.Operation.PICKER_FRAME_RESTORE,
                { nativeRows.size },
            ) {
                // Returns false without a fallback log when the retained geometry no longer yields
                // a frame.
                NativePicker.retainedFrame(dialog, list, filters, retained.geometry)
            } ?: return false
            candidate = frame
            frame.preflight()
            // The modifier tracker is installed again before installing, just as in
            // attachNativeResults.
            CtrlState.install(dialog, NativePicker::refreshOpenPickers)
            // Passing the pool's own entries and the validated carrier makes installWings update
            // this holder instead of creating a new one.
            installWings(frame, retained.entries, carrier)
            frame.retainGeometryRecovery()
            publishAttachment(frame)
            RFDebugLog.diagnostic(
                "picker_lifecycle",
                "wing",
                RFDebugLog.lifecycle(dialog, "wing"),
                "picker",
                "local_refresh",
                "success",
                fields = mapOf(
                    "candidateRows" to retained.entries.size,
                    "nativeRows" to nativeRows.size,
                    "listOwnership" to "current_inner_identity",
                    "writeAuthorityRestored" to session(dialog).writeAuthorized,
                    "trackedCleanupRoots" to session(dialog).cleanup.pendingCount,
                ),
            )
            true
        }.getOrElse { error ->
            RFDebugLog.diagnostic(
                "picker_lifecycle",
                "wing",
                RFDebugLog.lifecycle(dialog, "wing"),
                "picker",
                "local_refresh",
                "failure",
                "retained_attach_failed",
                mapOf("candidateRows" to retained.entries.size, "nativeRows" to nativeRows.size, "errorType" to error.javaClass.name),
            )
            stopIntegration(dialog, sessions[dialog]?.frame ?: candidate, "retained_attach_failed", error)
            false
        }
    }

    /**
     * Logs why a local wing refresh was skipped and always returns false.
     */
    private fun localRefreshFallback(
        dialog: UIPanelAPI,
        reason: String,
        fields: Map<String, Any?> = emptyMap(),
    ): Boolean {
        RFDebugLog.diagnostic(
            "picker_lifecycle",
            "wing",
            RFDebugLog.lifecycle(dialog, "wing"),
            "picker",
            "local_refresh",
            "fallback",
            reason,
            fields,
        )
        return false
    }

    /**
     * Installs the enhanced wing page. A full install needs only the frame. A local refresh passes
     * the retained entries and the validated carrier. A presentation refresh passes a snapshot and
     * stops before any pool handling.
     */
    private fun installWings(
        frame: NativePicker.Frame,
        retainedEntries: List<NativePicker.Entry<FighterWingSpecAPI>>? = null,
        validatedCarrier: ShipAPI? = null,
        presentation: SearchSnapshot? = null,
    ) {
        if (sessions[frame.dialog]?.attached != true) configureSourceMode(wingState)
        // Geometry is read on every call so a new pool can store it; the session keeps it only on
        // full installs.
        val nativeGeometry = NativePicker.retainedGeometry(frame)
        if (presentation == null) session(frame.dialog).presentationGeometry = nativeGeometry
        var candidateCount = -1
        val entries = UiPerformance.measureRows(
            frame.dialog,
            "wing",
            UiPerformance.Operation.CANDIDATE_READ,
            { candidateCount },
        ) {
            val candidates = retainedEntries ?: NativePicker.entries(frame.list, FighterWingSpecAPI::class.java)
            candidateCount = candidates.size
            candidates
        }
        wingState.favoriteWingIds = FavoriteWeapons.wingIds()
        val sources = UiPerformance.measure(frame.dialog, "wing", UiPerformance.Operation.SOURCE_CLASSIFY) {
            rememberSources(presentation?.wings ?: entries.mapNotNull { it.spec }, wingState)
        }
        val allSpecs = presentation?.wings ?: entries.mapNotNull { it.spec }
        val groups = ItemGroups.selectionSnapshot(ItemGroupKind.WING, wingState)
        val ordered = presentation?.displayed?.map { it as FighterWingSpecAPI } ?: run {
            val matches = UiPerformance.measureRows(
                frame.dialog,
                "wing",
                UiPerformance.Operation.FILTER_MATCH,
                { allSpecs.size },
            ) {
                val criteria = FeatureSelection.snapshot(wingState)
                allSpecs.filter { SelectionEngine.accepts(it, criteria, groups = groups) }
            }
            UiPerformance.measureRows(frame.dialog, "wing", UiPerformance.Operation.SORT, { matches.size }) {
                WingSorter(matches, this, groups)()
            }
        }
        val explanation = presentation?.emptyExplanation ?: if (ordered.isEmpty()) {
            EmptyResultDiagnosis.wings(allSpecs, wingState, groups)
        } else ""
        val searchSnapshot = SearchSnapshot(null, allSpecs, ordered, explanation)
        val arrangement = UiPerformance.measure(
            frame.dialog,
            "wing",
            UiPerformance.Operation.PICKER_CONTROL_PREPARE,
        ) {
            preparePage(frame, sources, ordered, explanation)
        }
        val contentWidth = arrangement.plan.bounds(PickerSlot.RESULT_LIST).width
        val nativeItemWidth = ((
            contentWidth - ((GameAccess.invoke(frame.list, "getItemPad") as Number).toFloat() * (arrangement.columns - 1))
            ) / arrangement.columns).coerceAtLeast(1f)
        if (presentation == null) NativePicker.setListColumns(frame.list, arrangement.columns)
        if (presentation == null) UiPerformance.measureRows(
            frame.dialog,
            "wing",
            UiPerformance.Operation.NATIVE_REORDER,
            { ordered.size },
        ) {
            NativePicker.reorder(frame.list, entries, ordered, nativeItemWidth)
        }
        // A carrier already validated by the local refresh is reused; otherwise it is looked up
        // from the frame.
        val carrier = validatedCarrier
            ?: UiPerformance.measure(frame.dialog, "wing", UiPerformance.Operation.PICKER_MOUNTED_CONTEXT) {
                WingContextCarrierLookup(frame)()
            }
        val (mountedSpec, mountedCarrier) = UiPerformance.measure(
            frame.dialog,
            "wing",
            UiPerformance.Operation.PICKER_MOUNTED_CONTEXT,
        ) { WingMountedResolver(frame, carrier)() }
        mountedSpec?.let {
            InstalledItemDecorations.contribute(
                arrangement.page,
                frame,
                "wing",
                it.id,
                NativePicker.mountedWingSurface(frame, it),
                arrangement.plan,
            )
        }
        UiPerformance.measure(frame.dialog, "wing", UiPerformance.Operation.DECORATION_ATTACH) {
            InstallWingsContribute(arrangement, frame)()
        }
        if (RefitSettings.weaponDetailMode != DetailActivationMode.DISABLED) {
            UiPerformance.measureRows(
                frame.dialog,
                "wing",
                UiPerformance.Operation.PICKER_DETAIL_ATTACH,
                { ordered.size },
            ) {
                InstallWingsInspect(arrangement, frame, mountedSpec, mountedCarrier)()
            }
        }
        UiPerformance.measure(frame.dialog, "wing", UiPerformance.Operation.PICKER_CONTROL_PUBLISH) {
            publishWithNativeProjection(frame, arrangement)
        }
        // As in installWeapons, the snapshot is committed only after a successful publish.
        session(frame.dialog).searchSnapshot = searchSnapshot
        val contextVariant = carrier?.variant
        val variantWings = contextVariant?.wings?.toList()
        // A presentation refresh leaves the existing pool unchanged.
        if (presentation != null) return
        // When the carrier exposes no variant wings, the pool is cleared, so later filter flips
        // take the full refresh path.
        variantWings?.let { initialWings ->
            val displayed = (GameAccess.invoke(frame.list, "getItems") as Collection<*>).filterNotNull()
            val owner = session(frame.dialog)
            // On a local refresh the pool must still be the same holder for this list and filter
            // panel. Only its displayed rows are updated.
            retainedEntries?.let { candidateEntries ->
                val retained = owner.retainedWings?.get()
                    ?: error("retained_rows_owner_missing")
                check(
                    retained.entries === candidateEntries &&
                        retained.list.get() === frame.list && retained.filters.get() === frame.filters,
                ) { "retained_rows_owner_changed" }
                retained.publishRows(displayed)
                return
            }
            // The new holder stores everything rejectionReason later compares: the entries, the
            // list and filters, the three checkbox states, the wing index, the variant wings, the
            // displayed rows, the geometry, and the carrier and variant.
            val holder = RetainedPickerRows(
                entries,
                frame.list,
                frame.filters,
                (3..5).map { GameAccess.invoke(frame.filters, "isChecked", it) == true },
                runCatching { (GameAccess.invoke(frame.dialog, "getWingIndex") as? Number)?.toInt() }.getOrNull(),
                initialWings,
                displayed,
                nativeGeometry,
                listOfNotNull(carrier, contextVariant),
            )
            // The holder's panel is mounted on the dialog through the session's cleanup, so it is
            // released together with the dialog. The session keeps only weak references to the
            // panel and the holder.
            val mounted = owner.cleanup.mount(
                frame.dialog,
                WingPanelFactory(holder),
                WingPanelAttacher(frame),
            )
            holder.panel = WeakReference(mounted)
            owner.retainedWings = WeakReference(holder)
        } ?: run { sessions[frame.dialog]?.retainedWings = null }
    }

    /**
     * Builds the weapon page arrangement through WeaponPickerLayout; native entries without a spec
     * count as the page's action rows.
     */
    private fun preparePage(
        frame: NativePicker.Frame,
        state: WeaponState,
        sources: List<ModSource>,
        ordered: List<WeaponSpecAPI>,
        entries: List<NativePicker.Entry<WeaponSpecAPI>>,
        emptyExplanation: String,
        availableKinds: Set<WeaponAPI.WeaponType>,
        availabilityEnabled: BooleanArray,
    ): PickerPageArrangement = InstallWeaponsArrangement(
        frame, state, sources, ordered, entries, emptyExplanation, availableKinds, availabilityEnabled
    )()

    // Builds the wing page arrangement through WingPickerLayout from the shared wing state.
    private fun preparePage(
        frame: NativePicker.Frame,
        sources: List<ModSource>,
        ordered: List<FighterWingSpecAPI>,
        explanation: String,
    ): PickerPageArrangement = WingArrangementProvider(frame, sources, ordered, explanation)()

    /**
     * Publishes a weapon page: submits the native layout change, registers the sidebar surface,
     * re-places the sort popups and publishes the sidebar roots.
     */
    internal fun finishArrangement(
        nativeChange: UiPreparedChange?,
        page: PickerPageAssembly,
        frame: NativePicker.Frame,
        plan: PickerLayoutPlan,
        geometry: PickerChromeGeometry,
        sidebarSurface: Ref.ObjectRef<UIComponentAPI?>,
        host: UIPanelAPI,
        popups: List<WeaponSortControl>,
        sidebarRoots: MutableList<UIComponentAPI>,
        spec: PickerLayoutSpec,
    ): NativePresentationOwner = SidebarPublication(
        page,
        frame,
        plan,
        geometry,
        sidebarSurface,
        host,
        popups,
        sidebarRoots,
        spec,
    )(nativeChange)

    /**
     * Called after the native dialog recreated its outer elements: the native filters of an
     * attached dialog are hidden again under the enhanced page.
     */
    internal fun refreshLeft(dialog: UIPanelAPI) {
        sessions[dialog]?.takeIf { it.attached }?.frame?.let { NativePicker.hideNativeFilters(it.filters) }
    }
}
