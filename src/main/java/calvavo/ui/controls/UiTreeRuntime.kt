/*
 * Owns one UI tree on the thread that created it and moves it through preparing, active, inactive,
 * closing, closed and failed-cleanup states. Each tree lives in a Page that pairs a layout plan
 * with a resource scope and the backend's prepared content. A replacement is built as a staged
 * page, then swapped in while the old page is retired and closed. Every update first passes
 * preflight, which checks thread, state, reentrancy and revision order before content is touched.
 * The host calls advance, input and render through drive, and a button press becomes one pending
 * command that advance later hands to the owner; any failure mid-change retires resources and
 * leaves the tree in failed cleanup.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.input.InputEventAPI
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiInputAdmission
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiTreeAction
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDescription
import calvavo.api.ui.UiTreeDriveMode
import calvavo.api.ui.UiTreeOwner
import calvavo.api.ui.UiTreeState
import calvavo.api.ui.UiTreeUpdate
import calvavo.api.ui.UiUpdateStatus
import calvavo.diagnostics.RFDebugLog
import calvavo.ui.input.InputSession
import calvavo.ui.input.InputSubmission
import calvavo.ui.layout.UiTreePlan
import java.util.concurrent.atomic.AtomicLong

/**
 * The constructor is private, so instances come only from prepare or mount. close always clears
 * owner, and clears backend only when every resource closed cleanly.
 */
internal class UiTreeRuntime private constructor(
    private var backend: UiTreeBackend?,
    private var owner: UiTreeOwner?,
    val driveMode: UiTreeDriveMode
) : AutoCloseable {
    /**
     * Records which host callback is running. canMutate rejects changes during INPUT, RENDER and
     * PUBLICATION, but ADVANCE may mutate.
     */
    private enum class DrivePhase { ADVANCE, INPUT, RENDER, PUBLICATION }

    /**
     * Captured at construction; checkThread and preflight compare every call against it.
     */
    private val thread = Thread.currentThread()
    /**
     * Taken from the shared AtomicLong, so each runtime in the process gets a distinct value that
     * is stamped into every UiTreeAction it sends.
     */
    val identity = identities.incrementAndGet()
    var state = UiTreeState.PREPARING
        private set
    /**
     * Stays at -1 until a page is committed by publishPrepared or replace. After that it tracks
     * the active plan's revision, and preflight requires each update to move it strictly upward.
     */
    var revision = -1L
        private set
    /**
     * active is the page on screen, staged is one being built or awaiting publishPrepared, and
     * retired holds old pages between retirement and a successful close.
     */
    private var active: Page? = null
    private var staged: Page? = null
    private val retired = mutableListOf<Page>()
    /**
     * True while a state change is in progress. It makes qualified false, turns input admission
     * into WITHHELD and makes nested mutations refuse to run.
     */
    private var changing = false
    private var phase: DrivePhase? = null
    /**
     * Holds at most one command. The session callback stores a command only into an empty slot, so
     * the first press wins until advance consumes it or a state change clears it.
     */
    private var pending: InputSubmission<UiTreeAction>? = null
    private var enabled = true
    private var visible = true
    /**
     * Deferred actions land in pending, and the session asks acceptsInput through
     * qualifiedProvider.
     */
    private val input = InputSession<UiTreeAction>({ command ->
        if (pending == null) pending = command
    }, available = ::acceptsInput)

    /**
     * plan is mutable because updateStates and updateContent swap it in place; content stays null
     * until the backend has prepared it.
     */
    private data class Page(var plan: UiTreePlan, val resources: UiResourceScope, var content: UiPreparedTree? = null)

    val isEnabled: Boolean
        get() = state != UiTreeState.CLOSED && enabled

    val isVisible: Boolean
        get() = state != UiTreeState.CLOSED && visible

    private fun canMutate(): Boolean =
        phase != DrivePhase.INPUT && phase != DrivePhase.RENDER &&
            phase != DrivePhase.PUBLICATION

    /**
     * Requires ACTIVE state and an owner reporting active content. An exception from the owner
     * counts as false.
     */
    internal fun hasActiveContent(): Boolean =
        state == UiTreeState.ACTIVE &&
            runCatching { owner?.isContentActive() == true }.getOrDefault(false)

    /**
     * Same as hasActiveContent but also accepts PREPARING, so a staged tree can report a withheld
     * rather than blocked admission.
     */
    internal fun hasLiveContent(): Boolean =
        (state == UiTreeState.PREPARING || state == UiTreeState.ACTIVE) &&
            runCatching { owner?.isContentActive() == true }.getOrDefault(false)

    /**
     * Input, publication and preflight all require this: no change in flight and active content.
     */
    private fun qualified(): Boolean = !changing && hasActiveContent()

    /**
     * Combines the owner's request with local conditions. An owner that throws or is gone yields
     * BLOCKED.
     */
    internal fun inputAdmission(): UiInputAdmission {
        val requested = runCatching {
            owner?.inputAdmission() ?: UiInputAdmission.BLOCKED
        }.getOrDefault(UiInputAdmission.BLOCKED)
        // Disabled, hidden or no-longer-live content always blocks, whatever the owner asked.
        if (requested == UiInputAdmission.BLOCKED || !enabled || !visible ||
            !hasLiveContent()
        ) {
            return UiInputAdmission.BLOCKED
        }
        // During a change or before publication, the owner's answer is merged with WITHHELD
        // through UiInputAdmission.combine rather than passed through.
        return if (changing || state == UiTreeState.PREPARING) {
            UiInputAdmission.combine(requested, UiInputAdmission.WITHHELD)
        } else {
            requested
        }
    }

    internal fun acceptsInput(): Boolean = inputAdmission() == UiInputAdmission.ALLOWED

    /**
     * Changes enabled and visible together; this is allowed while preparing, active or inactive,
     * but never inside a drive phase.
     */
    fun setAvailability(nextEnabled: Boolean, nextVisible: Boolean) {
        checkThread()
        check(!changing && canMutate() && state in setOf(
            UiTreeState.PREPARING,
            UiTreeState.ACTIVE,
            UiTreeState.INACTIVE
        )) { "ui_tree_availability_unavailable" }
        // Returns early when nothing changes, so an unchanged call keeps the pending command.
        if (enabled == nextEnabled && visible == nextVisible) return
        enabled = nextEnabled
        visible = nextVisible
        // A command queued under the old availability is dropped before the content sees the new
        // values.
        pending = null
        changing = true
        try {
            (active ?: staged)?.content?.setAvailability(enabled, visible)
            event("availability")
        } catch (error: Throwable) {
            // A content failure retires that page's resources and rethrows, with any retire error
            // attached as suppressed.
            state = UiTreeState.FAILED_CLEANUP
            runCatching { (active ?: staged)?.resources?.retire() }
                .exceptionOrNull()?.let { if (it !== error) error.addSuppressed(it) }
            event("failed")
            throw error
        } finally {
            changing = false
        }
    }

    /**
     * Publishes only when active and not in the middle of a change; other states make this a
     * no-op.
     */
    internal fun publishContent() {
        checkThread()
        if (state == UiTreeState.ACTIVE && !changing) publishEffects()
    }

    /**
     * Runs the content's published hook under the PUBLICATION phase. It does nothing without an
     * active page or when the tree is not qualified.
     */
    private fun publishEffects() {
        val page = active ?: return
        if (!qualified()) return
        // Publishing from inside input, render or publication is rejected rather than nested; a
        // change made during advance publishes and then returns to the advance phase.
        check(phase == null || phase == DrivePhase.ADVANCE) { "ui_tree_reentrant_publication" }
        val previousPhase = phase
        phase = DrivePhase.PUBLICATION
        try {
            page.content?.published()
        } catch (failure: Throwable) {
            pending = null
            state = UiTreeState.FAILED_CLEANUP
            runCatching { page.resources.retire() }
                .exceptionOrNull()?.let { if (it !== failure) failure.addSuppressed(it) }
            event("failed")
            throw failure
        } finally {
            phase = previousPhase
        }
    }

    /**
     * Promotes the staged page built by prepare to active. It returns false and leaves the page
     * staged while not PREPARING or while the owner is not active, so the caller can retry later.
     */
    internal fun publishPrepared(): Boolean {
        checkThread()
        check(!changing && canMutate()) { "ui_tree_reentrant_publication" }
        if (state != UiTreeState.PREPARING) return false
        if (!runCatching { owner?.isContentActive() == true }.getOrDefault(false)) {
            return false
        }
        val page = checkNotNull(staged)
        changing = true
        try {
            // The page becomes active and takes its revision before the content is activated, so a
            // failure still leaves the page reachable for cleanup.
            active = page
            staged = null
            revision = page.plan.revision
            pending = null
            checkNotNull(page.content).setAvailability(enabled, visible)
            checkNotNull(page.content).activate()
            state = UiTreeState.ACTIVE
            event("committed")
            return true
        } catch (error: Throwable) {
            state = UiTreeState.FAILED_CLEANUP
            runCatching { page.resources.retire() }
                .exceptionOrNull()?.let { if (it !== error) error.addSuppressed(it) }
            event("failed")
            throw error
        } finally {
            changing = false
            // Publication runs only after changing is cleared, because qualified would otherwise
            // stay false, and only when the promotion reached ACTIVE.
            if (state == UiTreeState.ACTIVE) publishEffects()
        }
    }

    /**
     * Returns null when the update may proceed. For example, with revision 5 and expected 5, a
     * nextRevision of 6 passes, while 5, or an expected of 4, gives STALE.
     */
    internal fun preflight(expected: Long, nextRevision: Long): UiUpdateStatus? = when {
        Thread.currentThread() !== thread -> UiUpdateStatus.WRONG_THREAD
        state in setOf(UiTreeState.CLOSED, UiTreeState.CLOSING,
            UiTreeState.FAILED_CLEANUP) -> UiUpdateStatus.CLOSED
        // A change already in flight or a drive phase that forbids mutation reports FAILED rather
        // than STALE.
        changing || !canMutate() -> UiUpdateStatus.FAILED
        expected != revision || nextRevision <= revision || !qualified() ->
            UiUpdateStatus.STALE
        else -> null
    }

    internal fun currentPlan(): UiTreePlan? { checkThread(); return active?.plan }

    /**
     * Returns null whenever the tree is not qualified, and also when the key has no scroll entry.
     */
    fun scrollOffset(key: String): Float? {
        checkThread()
        if (!qualified()) return null
        return active?.content?.scrollState()?.get(key)?.offset
    }

    /**
     * Passes revision + 1 to preflight only to satisfy the ordering check; the revision itself is
     * never advanced here.
     */
    fun restoreScrollOffset(
        expected: Long,
        key: String,
        offset: Float
    ): UiUpdateStatus {
        preflight(expected, revision + 1L)?.let { return it }
        // A NaN, infinite or negative offset is refused with BUDGET_UNAVAILABLE before any content
        // is touched.
        if (!offset.isFinite() || offset < 0.0f) return UiUpdateStatus.BUDGET_UNAVAILABLE
        val content = active?.content ?: return UiUpdateStatus.CLOSED
        // Only keys the content already tracks can be restored. The copy keeps every other field
        // of the existing entry and replaces just the offset.
        val actual = content.scrollState()[key] ?: return UiUpdateStatus.STALE
        changing = true
        return try {
            content.restoreScroll(mapOf(key to actual.copy(offset = offset)))
            UiUpdateStatus.APPLIED
        } catch (_: Throwable) {
            state = UiTreeState.FAILED_CLEANUP
            runCatching { active?.resources?.retire() }
            event("failed")
            UiUpdateStatus.FAILED
        } finally {
            changing = false
        }
    }

    /**
     * Applies state-only changes in place. null tells the caller that this path cannot apply the
     * update: bindings are present, the changes produce no state plan, or the content declined.
     */
    fun updateStates(expected: Long, update: UiTreeUpdate): UiUpdateStatus? {
        preflight(expected, update.description.revision)?.let { return it }
        if (update.bindings != null) return null
        val page = active ?: return UiUpdateStatus.CLOSED
        val changes = try {
            // Validation rejecting the update against the current plan is reported as STALE, not
            // as a failure.
            UiTreeChanges.validate(page.plan, update)
        } catch (_: IllegalArgumentException) {
            return UiUpdateStatus.STALE
        }
        val plan = changes.statePlan ?: return null
        changing = true
        return try {
            // When the content accepts, the changed actions are invalidated before the plan and
            // revision move forward. When it declines, nothing is changed and null is returned.
            if (page.content!!.updateStates(plan, changes.actual)) {
                invalidateActions(page, changes.invalidatedActions)
                page.plan = plan
                revision = plan.revision
                event("updated")
                UiUpdateStatus.APPLIED
            } else {
                null
            }
        } catch (_: Throwable) {
            state = UiTreeState.FAILED_CLEANUP
            runCatching { page.resources.retire() }
            event("failed")
            UiUpdateStatus.FAILED
        } finally {
            changing = false
        }
    }

    /**
     * Applies a structural update in two steps. The content first prepares a proposal, then the
     * optional host change commits, and then the proposal commits, with the plan and revision
     * adopted last.
     */
    fun updateContent(
        expected: Long,
        update: UiTreeUpdate,
        plan: UiTreePlan,
        budget: UiBudget,
        hostChange: UiPreparedChange? = null
    ): UiUpdateStatus? {
        preflight(expected, update.description.revision)?.let { return it }
        val page = active ?: return UiUpdateStatus.CLOSED
        val changes = try {
            // The new plan must belong to the described revision and root, otherwise the update is
            // reported as STALE.
            require(
                plan.revision == update.description.revision &&
                    plan.root.node == update.description.root
            )
            UiTreeChanges.validate(page.plan, update)
        } catch (_: IllegalArgumentException) {
            return UiUpdateStatus.STALE
        }
        // Compares the old and new plans over the validated keys plus the explicitly replaced
        // keys.
        val affected = UiTreeChanges.affected(
            page.plan,
            plan,
            changes.actual + update.replacementKeys
        )
        // An explicit false from the content refuses the update and asks for a full replacement. A
        // page without content falls through.
        if (page.content?.allowsUpdate(
                plan, budget, affected, update.replacementKeys, update.bindings
            ) == false) {
            event("refused", "replacement_scope")
            return UiUpdateStatus.REPLACEMENT_REQUIRED
        }
        changing = true
        var proposal: UiPreparedChange? = null
        var committed = false
        val result = try {
            proposal = page.content!!.prepareUpdate(
                plan,
                budget,
                affected,
                update.replacementKeys,
                update.bindings
            ) ?: return null
            check(owner?.isContentActive() == true) {
                "ui_tree_owner_expired_during_prepare"
            }
            // From here on the page is partly rewritten, so any later failure cannot roll back and
            // must go to failed cleanup.
            committed = true
            invalidateActions(page, changes.invalidatedActions)
            hostChange?.commit()
            check(owner?.isContentActive() == true) {
                "ui_tree_owner_expired_during_host_commit"
            }
            proposal.commit()
            update.bindings?.let { page.content?.adoptBindings(it) }
            page.content?.adoptPlan(plan)
            page.plan = plan
            revision = plan.revision
            event("updated")
            UiUpdateStatus.APPLIED
        } catch (_: Throwable) {
            // Both the proposal and the host change are closed on failure. A host close that
            // throws is handed to the page's scope so that close is tried again.
            val proposalCleanupFailed = runCatching { proposal?.close() }.isFailure
            val hostCleanupFailed = runCatching { hostChange?.close() }.isFailure
            if (hostCleanupFailed) {
                // Leave the host change to be closed again when the page's resources are released.
                page.resources.own(
                    "host-geometry-recovery",
                    release = { hostChange?.close() }
                )
            }
            val cleanupFailed = proposalCleanupFailed || hostCleanupFailed
            // A failure before commit, with clean cleanup and no pending content cleanup, keeps
            // the tree ACTIVE on its old plan and revision.
            if (committed || cleanupFailed || page.content?.hasPendingCleanup() == true) {
                pending = null
                state = UiTreeState.FAILED_CLEANUP
                runCatching { page.resources.retire() }
            }
            event("failed")
            UiUpdateStatus.FAILED
        } finally {
            changing = false
        }
        // Publication runs after changing is cleared. A failure there has already moved the tree
        // to failed cleanup, so it is reported as FAILED.
        if (result == UiUpdateStatus.APPLIED) {
            try {
                publishEffects()
            } catch (_: Throwable) {
                return UiUpdateStatus.FAILED
            }
        }
        return result
    }

    private fun checkThread() =
        check(Thread.currentThread() === thread) { "ui_tree_wrong_thread" }

    /**
     * Logs a refused budget request from outside without changing any state.
     */
    internal fun refused(reason: String, requested: UiBudget) {
        checkThread()
        event("refused", reason, requested)
    }

    /**
     * Signature of the last logged event; an identical consecutive event is skipped.
     */
    private var lastEvent: List<Any?>? = null
    private fun event(
        phase: String,
        reason: String = "owner",
        requested: UiBudget? = null
    ) {
        val eventPlan = active?.plan ?: staged?.plan
        val budget = eventPlan?.budget
        // Built from lifecycle fields and the requested budget only. Events that differ just in
        // the plan's own budget or root key therefore collapse into one.
        val signature = listOf(
            phase,
            state,
            revision,
            retired.size,
            staged != null,
            reason,
            enabled,
            visible,
            requested?.x,
            requested?.y,
            requested?.width,
            requested?.height
        )
        if (lastEvent == signature) return
        lastEvent = signature
        val lifecycle = RFDebugLog.lifecycle(this, "tree")
        // Any event while in FAILED_CLEANUP counts as a failure, even a phase such as "updated".
        val status = if (state == UiTreeState.FAILED_CLEANUP ||
            phase in setOf("failed", "cleanup_failed")
        ) {
            "failure"
        } else if (phase == "refused") {
            "fallback"
        } else {
            "success"
        }
        val key = eventPlan?.root?.node?.key
        RFDebugLog.diagnostic(
            "ui_tree",
            "application",
            lifecycle,
            "assembly",
            phase,
            status,
            reason,
            mapOf(
                "revision" to revision,
                "rootIdentity" to identity,
                "state" to state.name,
                "driver" to driveMode.name,
                "retiredPages" to retired.size,
                "hasStaged" to (staged != null),
                "rootKey" to key,
                "width" to budget?.width,
                "height" to budget?.height,
                "enabled" to enabled,
                "visible" to visible,
                "admissionModel" to "host-admission-v2",
                "requestedWidth" to requested?.width,
                "requestedHeight" to requested?.height
            )
        )
    }

    /**
     * An action counts only when its key places a visible, enabled Button whose actionId equals
     * the id.
     */
    private fun containsAction(page: Page, key: String, id: String): Boolean {
        val placement = page.plan.byKey[key] ?: return false
        val button = placement.node as? UiNode.Button ?: return false
        return placement.visible && button.enabled && button.actionId == id
    }

    /**
     * Drops the pending command if its key was invalidated, and tells the content which keys lost
     * their input.
     */
    private fun invalidateActions(page: Page, keys: Set<String>) {
        if ((pending?.command as? UiTreeAction)?.key in keys) pending = null
        if (keys.isNotEmpty()) page.content?.invalidateInput(keys)
    }

    /**
     * Checks are made twice, when the press is queued and again in the deferred predicate, because
     * the page may have been replaced or the button disabled in between.
     */
    private fun queue(page: Page, key: String, id: String) {
        if (!acceptsInput() ||
            active !== page ||
            !containsAction(page, key, id)
        ) {
            return
        }
        input.defer(
            UiTreeAction(identity, key, id, revision)
        ) {
            acceptsInput() && active === page && containsAction(page, key, id)
        }
    }

    /**
     * Performs a full replacement. Any error from replace becomes FAILED, and replace has already
     * set the resulting state.
     */
    fun update(
        expected: Long,
        description: UiTreeDescription,
        plan: UiTreePlan,
        bindings: UiTreeBindings? = null
    ): UiUpdateStatus {
        preflight(expected, description.revision)?.let { return it }
        return try {
            replace(description, plan, bindings)
            UiUpdateStatus.APPLIED
        } catch (_: Throwable) {
            UiUpdateStatus.FAILED
        }
    }

    /**
     * Builds a new staged page that keeps the old page's scroll and content state, retires the old
     * page, activates the new one and then closes the old one.
     */
    private fun replace(
        description: UiTreeDescription,
        plan: UiTreePlan,
        bindings: UiTreeBindings? = null
    ) {
        check(!changing)
        require(
            plan.revision == description.revision && plan.root.node == description.root
        ) { "ui_tree_plan_mismatch" }
        changing = true
        val old = active
        val previousState = state
        var committed = false
        try {
            val savedScroll = old?.content?.scrollState().orEmpty()
            val savedContent = old?.content?.contentState().orEmpty()
            val page = Page(plan, UiResourceScope())
            staged = page
            page.content = checkNotNull(backend).prepareRestoring(description, plan, page.resources,
                { key, id -> queue(page, key, id) }, savedContent, bindings)
            val content = checkNotNull(page.content)
            // Ties content.deactivate to the page's resource scope under the "driver" entry.
            page.resources.own("driver", content::deactivate) {}
            content.restoreScroll(savedScroll)
            // The owner may expire while the backend prepares, so it is checked again before the
            // old page is touched.
            check(owner?.isContentActive() == true) {
                "ui_tree_owner_expired_during_prepare"
            }
            pending = null
            // The old page moves to retired and is retired before the new one activates; committed
            // marks the point past which rollback is impossible.
            if (old != null) {
                retired += old
                active = null
                old.resources.retire()
            }
            committed = true
            active = page
            staged = null
            revision = description.revision
            bindings?.let(content::adoptBindings)
            content.setAvailability(enabled, visible)
            content.activate()
            state = UiTreeState.ACTIVE
            // The old page is closed only once the new one is active, and it leaves retired only
            // after that close returns normally.
            old?.resources?.close()
            old?.let(retired::remove)
            event("committed")
        } catch (error: Throwable) {
            // The staged page is dropped only if its scope closed cleanly, and any close error is
            // attached to the original one.
            val stagedPage = staged
            if (stagedPage != null) {
                val closed = runCatching { stagedPage.resources.close() }
                if (closed.isSuccess) staged = null
                closed.exceptionOrNull()?.let(error::addSuppressed)
            }
            // The previous state is restored only when the failure hit before the old page was
            // retired and the staged page closed. For example, a throwing prepareRestoring with an
            // active old page leaves active === old and staged null.
            if (committed || old == null || active !== old || staged != null) {
                pending = null
                state = UiTreeState.FAILED_CLEANUP
                listOfNotNull(active, staged).plus(retired).forEach { current ->
                    runCatching { current.resources.retire() }
                        .exceptionOrNull()?.let(error::addSuppressed)
                }
            } else {
                state = previousState
            }
            event("failed")
            throw error
        } finally {
            changing = false
        }
        // Publication runs after changing is cleared so that qualified can succeed.
        publishEffects()
    }

    /**
     * Acts only on an ACTIVE tree outside a change. State switches to INACTIVE before the content
     * is told, and a content failure turns it into failed cleanup.
     */
    fun deactivate() {
        checkThread()
        if (state == UiTreeState.ACTIVE && !changing) {
            check(canMutate()) { "ui_tree_mutation_during_input_or_render" }
            state = UiTreeState.INACTIVE
            pending = null
            try {
                active?.content?.deactivate()
            } catch (error: Throwable) {
                state = UiTreeState.FAILED_CLEANUP
                throw error
            }
            event("deactivated")
        }
    }

    /**
     * Acts only on an INACTIVE tree. It stays inactive with no error when the owner no longer
     * reports active content.
     */
    fun reactivate() {
        checkThread()
        if (state == UiTreeState.INACTIVE && !changing) {
            check(canMutate()) { "ui_tree_mutation_during_input_or_render" }
            if (!runCatching { owner?.isContentActive() == true }.getOrDefault(false)) {
                return
            }
            pending = null
            changing = true
            try {
                state = UiTreeState.ACTIVE
                active?.content?.reactivate()
            } catch (error: Throwable) {
                state = UiTreeState.FAILED_CLEANUP
                throw error
            } finally {
                changing = false
            }
            publishEffects()
            event("reactivated")
        }
    }

    /**
     * Runs one host callback under a phase. The mode must equal the driveMode fixed at
     * construction, and nesting is rejected.
     */
    private fun drive(
        mode: UiTreeDriveMode,
        requestedPhase: DrivePhase,
        action: () -> Unit
    ) {
        checkThread()
        check(mode == driveMode) { "ui_tree_duplicate_driver" }
        check(phase == null) { "ui_tree_reentrant_driver" }
        if (state != UiTreeState.ACTIVE || changing) return
        // An active tree whose owner stopped reporting active content is deactivated instead of
        // driven.
        if (!qualified()) {
            deactivate()
            return
        }
        phase = requestedPhase
        try {
            action()
        } catch (error: Throwable) {
            // The phase is cleared before deactivate, because canMutate would reject it during
            // INPUT or RENDER.
            phase = null
            runCatching { deactivate() }
                .exceptionOrNull()?.let { if (it !== error) error.addSuppressed(it) }
            state = UiTreeState.FAILED_CLEANUP
            event("failed")
            throw error
        } finally {
            phase = null
        }
    }

    /**
     * Steps the content, then settles the pending command. WITHHELD keeps it for a later frame,
     * BLOCKED drops it, and otherwise it goes to the owner stamped with the current revision.
     */
    fun advance(amount: Float, mode: UiTreeDriveMode) = drive(
        mode,
        DrivePhase.ADVANCE
    ) {
        active?.content?.advance(amount)
        val command = pending ?: return@drive
        val admission = inputAdmission()
        if (admission == UiInputAdmission.WITHHELD) {
            event("command_withheld", "transaction")
            return@drive
        }
        pending = null
        if (admission == UiInputAdmission.BLOCKED) {
            event("command_blocked", "host_admission")
            return@drive
        }
        command.execute { value ->
            owner?.action(UiTreeAction(identity, value.key, value.actionId, revision))
            true
        }
    }

    /**
     * Events reach the content only when input is ALLOWED. A WITHHELD admission keeps the pending
     * command, while BLOCKED discards it.
     */
    fun processInput(events: List<InputEventAPI>, mode: UiTreeDriveMode) =
        drive(mode, DrivePhase.INPUT) {
        if (acceptsInput()) {
            active?.content?.processInput(events)
        } else if (inputAdmission() == UiInputAdmission.BLOCKED) {
            pending = null
        }
    }

    fun render(mode: UiTreeDriveMode) =
        drive(mode, DrivePhase.RENDER) { active?.content?.render() }

    /**
     * Does nothing once closing or closed. Errors from the input session and from every page's
     * scope are collected instead of stopping the loop.
     */
    override fun close() {
        checkThread()
        if (state == UiTreeState.CLOSED || state == UiTreeState.CLOSING) return
        check(!changing) { "ui_tree_reentrant_close" }
        check(canMutate()) { "ui_tree_mutation_during_input_or_render" }
        changing = true
        state = UiTreeState.CLOSING
        owner = null
        pending = null
        val errors = input.close().toMutableList()
        try {
            (listOfNotNull(staged, active) + retired).distinct().forEach { page ->
                runCatching { page.resources.close() }
                    .exceptionOrNull()?.let(errors::add)
            }
            // Only pages whose scope reports closed are dropped; the rest stay referenced, with
            // the tree in failed cleanup.
            if (staged?.resources?.isClosed == true) staged = null
            if (active?.resources?.isClosed == true) active = null
            retired.removeAll { it.resources.isClosed }
            state = if (errors.isEmpty()) UiTreeState.CLOSED
                else UiTreeState.FAILED_CLEANUP
            if (state == UiTreeState.CLOSED) backend = null
            event(if (errors.isEmpty()) "closed" else "cleanup_failed")
            // The first error is thrown and the others are attached as suppressed, skipping any
            // that are the same object.
            errors.firstOrNull()?.let { first ->
                errors.drop(1).filterNot { it === first }
                    .forEach(first::addSuppressed)
                throw first
            }
        } finally {
            changing = false
        }
    }

    companion object {
        private val identities = AtomicLong()

        /**
         * Builds a runtime whose page stays staged with fresh content state; nothing is shown
         * until publishPrepared succeeds.
         */
        fun prepare(
            description: UiTreeDescription,
            plan: UiTreePlan,
            backend: UiTreeBackend,
            owner: UiTreeOwner,
            mode: UiTreeDriveMode
        ): UiTreeRuntime {
            val runtime = UiTreeRuntime(backend, owner, mode)
            try {
                require(
                    plan.revision == description.revision &&
                        plan.root.node == description.root
                )
                backend.bind(runtime)
                // changing is held during backend preparation, so admission queries from the
                // backend see a tree in transition.
                runtime.changing = true
                val page = Page(plan, UiResourceScope())
                runtime.staged = page
                page.content = backend.prepareRestoring(description, plan, page.resources,
                    { key, id -> runtime.queue(page, key, id) },
                    emptyMap())
                val content = checkNotNull(page.content)
                page.resources.own("driver", content::deactivate) {}
                runtime.changing = false
                runtime.event("prepared")
                return runtime
            } catch (error: Throwable) {
                runtime.changing = false
                runCatching { runtime.close() }
                    .exceptionOrNull()?.let { if (it !== error) error.addSuppressed(it) }
                // If close could not finish, the error is wrapped with the runtime in
                // UiTreePreparationException; otherwise the original error is rethrown.
                if (runtime.state != UiTreeState.CLOSED) {
                    throw UiTreePreparationException(runtime, error)
                }
                throw error
            }
        }

        /**
         * Builds a runtime and commits its first page at once through replace. The owner must
         * already report active content.
         */
        fun mount(
            description: UiTreeDescription,
            plan: UiTreePlan,
            backend: UiTreeBackend,
            owner: UiTreeOwner,
            mode: UiTreeDriveMode
        ): UiTreeRuntime {
            val runtime = UiTreeRuntime(backend, owner, mode)
            try {
                backend.bind(runtime)
                require(owner.isContentActive()) { "ui_tree_owner_unqualified" }
                runtime.replace(description, plan)
                return runtime
            } catch (error: Throwable) {
                runCatching { runtime.close() }
                    .exceptionOrNull()?.let(error::addSuppressed)
                // As in prepare, a runtime that did not reach CLOSED is returned inside
                // UiTreePreparationException.
                if (runtime.state != UiTreeState.CLOSED) {
                    throw UiTreePreparationException(runtime, error)
                }
                throw error
            }
        }
    }
}
