/*
 * Mounts a grid of toggle buttons for a choice snapshot into a host panel, then keeps each
 * button's enabled and checked state in step with newer snapshots. mount validates the preparation
 * and the budget. build then creates a custom surface, sizes a uniform grid from the measured
 * labels, adds the surface to the host and renders one button per option through a FilterRow. Any
 * failure during the mount closes the partly built control. Once built, every mutating call must
 * come from the creating thread. Input is gated by the enabled, visible, paused, building and
 * closed flags together with the owner's input admission, and state changes are reported to the
 * debug log.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.ui.ChoiceHandle
import calvavo.api.ui.ChoiceMountException
import calvavo.api.ui.ChoiceOwner
import calvavo.api.ui.ChoiceSnapshot
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiInputAdmission
import calvavo.api.ui.UiUpdateStatus
import calvavo.diagnostics.RFDebugLog
import calvavo.game.ui.NativePanelTree
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.FilterGroupLayout
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.Typography

internal class MountedChoiceControl private constructor(
    private val host: UIPanelAPI,
    initial: ChoiceSnapshot,
    private var owner: ChoiceOwner?,
    private var contentActive: (() -> Boolean)?
) {
    /**
     * Captured at construction: the setters, close, deactivate and reactivate throw on any other
     * thread, while update returns WRONG_THREAD instead.
     */
    private val thread = Thread.currentThread()
    /**
     * Replaced only by update, and only after every button has taken the newer revision; button
     * callbacks read it at click time, so a click reports the current revision.
     */
    private var snapshot = initial
    private var closed = false
    /**
     * True only while the resource scope is releasing, so a re-entrant close from a cleanup action
     * fails with choice_cleanup_pending instead of recursing.
     */
    private var closing = false
    /**
     * Set by deactivate or by a failed availability change; while it is set,
     * synchronizeAvailability does nothing and both qualified and hasActiveContent report false.
     */
    private var paused = false
    private var enabled = true
    private var visible = true
    /**
     * Stays true until build finishes or mount catches its failure, and close refuses to run while
     * it is set.
     */
    private var building = true
    private var surface: CustomPanelAPI? = null
    /**
     * Both cleanups read surface when they run, so they do nothing if no surface was ever created.
     */
    private val resources = UiResourceScope().apply {
        own("surface") { surface?.let { NativePanelTree.unmount(host, it) } }
        own("input") { surface?.let(NativePanelTree::cancelInputs) }
    }
    private var row: FilterRow? = null
    private var buttons: List<ButtonAPI> = emptyList()
    /**
     * Last signature logged by observe, kept so identical repeated reports are dropped.
     */
    private var diagnosticState: String? = null

    var isEnabled: Boolean
        get() = !closed && enabled
        set(value) {
            check(Thread.currentThread() === thread)
            if (!closed && enabled != value) {
                enabled = value
                synchronizeAvailability()
                observe("availability")
            }
        }

    /**
     * Hiding sets opacity to 0 rather than removing the surface, so direct-child checks still
     * pass; a failure during the change pauses the control, logs it and rethrows.
     */
    var isVisible: Boolean
        get() = !closed && visible
        set(value) {
            check(Thread.currentThread() === thread)
            if (!closed && visible != value) {
                visible = value
                try {
                    synchronizeAvailability()
                    surface?.opacity = if (visible) 1f else 0f
                } catch (error: Throwable) {
                    paused = true
                    observe("availability", error)
                    throw error
                }
                observe("availability")
            }
        }

    /**
     * Passed to the row as its active check: all local flags must allow input, the owner must be
     * active and admit input, and the surface must still sit directly under host. Any exception
     * raised by these checks counts as not qualified.
     */
    private fun qualified(): Boolean {
        if (!enabled || !visible || building || closed || paused) return false
        return runCatching {
            val currentOwner = owner
            val currentSurface = surface
            currentOwner != null &&
                currentOwner.isContentActive() &&
                currentOwner.inputAdmission() == UiInputAdmission.ALLOWED &&
                currentSurface != null &&
                NativePanelTree.isDirectChild(host, currentSurface)
        }.getOrDefault(false)
    }

    /**
     * A throw from the row pauses the control, so later syncs are skipped until reactivate clears
     * paused.
     */
    private fun synchronizeAvailability() {
        if (paused) return
        try {
            row?.setInputEnabled(enabled && visible)
        } catch (error: Throwable) {
            paused = true
            observe("availability", error)
            throw error
        }
    }

    private fun observe(phase: String, error: Throwable? = null) {
        // The same phase, flags, pending keys and error type give the same signature, so setting a
        // state that was just reported logs nothing new.
        val signature = "$phase:$enabled:$visible:$paused:${resources.pendingKeys}:" +
            error?.javaClass?.simpleName
        if (signature == diagnosticState) return
        diagnosticState = signature
        // Logging failures are swallowed so a diagnostic never breaks a state change.
        runCatching {
            RFDebugLog.diagnostic(
                feature = "choice_control",
                panel = "choices",
                lifecycle = RFDebugLog.lifecycle(this, "choices"),
                target = "choice",
                phase = phase,
                status = if (error == null) "success"
                else "failure",
                reason = error?.let { "choice_resource_unresolved" },
                fields = mapOf(
                    "optionCount" to snapshot.options.size,
                    "preparing" to building,
                    "pendingResources" to resources.pendingKeys,
                    "errorType" to error?.javaClass?.simpleName,
                    "enabled" to enabled,
                    "visible" to visible,
                    "active" to (!paused && !closed)
                )
            )
        }
    }

    /**
     * When a contentActive callback was given, it replaces the owner's own activity check; unlike
     * qualified, this ignores enabled, visible and input admission.
     */
    private fun hasActiveContent(): Boolean {
        if (closed || paused) return false
        return runCatching {
            val activeSource = contentActive
            val currentOwnerIsActive = activeSource?.invoke() ?: owner?.isContentActive() ?: false
            val currentSurface = surface
            currentOwnerIsActive &&
                currentSurface != null &&
                NativePanelTree.isDirectChild(host, currentSurface)
        }.getOrDefault(false)
    }

    /**
     * Each stage is followed by ensureCurrent, so the build stops with choice_preparation_retired
     * as soon as the control closes or the preparation lapses, or, once the surface is inserted,
     * as soon as it leaves host.
     */
    private fun build(
        budget: UiBudget,
        preparation: UiContentPreparation?
    ) {
        var mounted = false
        val currentSurface = Global.getSettings().createCustom(
            budget.width,
            budget.height,
            null
        )
        // Stored before any check so that a later failure lets close find and unmount it.
        surface = currentSurface
        ensureCurrent(preparation, budget, mounted)
        val scale = ResponsiveMetrics.forScreen(
            Global.getSettings().screenWidth,
            Global.getSettings().screenHeight
        )
        val labels = snapshot.options.map { option -> option.label }
        val minimumWidth = FilterGroupLayout.minimumWidth(labels, scale.rowHeight) { text ->
            Typography.measure(text, "button")
        }
        // If capacity allows 5 columns but there are only 3 labels, columns becomes 3. No labels,
        // or a budget too narrow for one button, leaves zero columns, which the require rejects.
        val columns = FilterGroupLayout.capacity(
            width = budget.width,
            minimum = minimumWidth,
            gap = scale.buttonGap
        ).coerceAtMost(labels.size)
        require(columns > 0) { "choice_width_budget_unavailable" }
        val grid = CatalogLayout.UniformGrid(
            width = budget.width,
            count = labels.size,
            columns = columns,
            height = scale.rowHeight,
            gap = scale.buttonGap
        )
        // Checked before the surface is added, so an oversized grid never reaches host.
        require(grid.rect.height <= budget.height) {
            "choice_height_budget_unavailable"
        }
        ensureCurrent(preparation, budget, mounted)
        host.addComponent(currentSurface).inTL(
            budget.x,
            budget.y
        )
        // From here on, ensureCurrent also requires the surface to be a direct child of host.
        mounted = true
        ensureCurrent(preparation, budget, mounted)
        check(
            NativePanelTree.isDirectChild(
                host = host,
                component = currentSurface
            )
        ) { "choice_mount_unavailable" }
        val currentRow = FilterRow(
            parent = currentSurface,
            width = budget.width,
            height = budget.height,
            picker = currentSurface,
            refreshPickerOnAction = false,
            canInteract = ::qualified,
            contentActive = ::hasActiveContent,
            inputAdmission = { runCatching { owner?.inputAdmission() }.getOrNull() ?: UiInputAdmission.BLOCKED }
        )
        row = currentRow
        ensureCurrent(preparation, budget, mounted)
        // Buttons are rendered in option order, so index i of buttons matches index i of
        // snapshot.options; update relies on that pairing.
        buttons = snapshot.options.mapIndexed { index, option ->
            currentRow.renderButton(
                cell = grid.cell(index),
                spec = FilterRow.ButtonSpec(
                    text = option.label,
                    selected = option.id == snapshot.selectedId,
                    enabled = option.enabled
                ),
                onClick = {
                    snapshot.options[index].takeIf { option -> option.enabled }?.let { option ->
                        owner?.selected(option.id, snapshot.revision)
                    }
                }
            ).also {
                ensureCurrent(preparation, budget, mounted)
            }
        }
        ensureCurrent(preparation, budget, mounted)
        // Cleared only after every button has rendered; until then qualified keeps input off.
        building = false
        observe("mounted")
    }

    /**
     * Applies only a newer revision whose ids and labels match the current ones in the same order;
     * a structural difference throws and needs a fresh mount. An equal or older revision returns
     * STALE without touching the buttons.
     */
    fun update(next: ChoiceSnapshot): UiUpdateStatus {
        if (Thread.currentThread() !== thread) return UiUpdateStatus.WRONG_THREAD
        if (closed) return UiUpdateStatus.CLOSED
        if (next.revision <= snapshot.revision) return UiUpdateStatus.STALE
        require(
            snapshot.options.map { option -> option.id to option.label } ==
                next.options.map { option -> option.id to option.label }
        ) { "choice_structure_requires_remount" }
        val currentRow = checkNotNull(row)
        currentRow.invalidatePendingInput()
        buttons.forEachIndexed { index, button ->
            if (closed) return UiUpdateStatus.CLOSED
            currentRow.setStateSilently(
                button = button,
                enabled = next.options[index].enabled,
                selected = next.options[index].id == next.selectedId
            )
            // An early CLOSED return leaves snapshot at the old revision even if some buttons have
            // already changed.
            if (closed) return UiUpdateStatus.CLOSED
        }
        snapshot = next
        return UiUpdateStatus.APPLIED
    }

    /**
     * Marks the control closed and drops the owner and contentActive before cleanup, so checks
     * made during cleanup already see it as gone. A call after the scope has closed returns at
     * once.
     */
    fun close() {
        check(Thread.currentThread() === thread)
        if (resources.isClosed) return
        check(!closing) { "choice_cleanup_pending" }
        closed = true
        owner = null
        contentActive = null
        check(!building) { "choice_preparation_pending" }
        closing = true
        try {
            // On failure the error is logged and rethrown, and row, buttons and surface are kept.
            resources.close()
        } catch (error: Throwable) {
            observe("cleanup", error)
            throw error
        } finally {
            closing = false
        }
        row = null
        buttons = emptyList()
        surface = null
        observe("closed")
    }

    /**
     * Besides disabling row input, paused makes qualified and hasActiveContent report false until
     * reactivate.
     */
    fun deactivate() {
        check(Thread.currentThread() === thread)
        if (closed || paused) return
        paused = true
        row?.setInputEnabled(false)
    }

    fun reactivate() {
        check(Thread.currentThread() === thread)
        if (closed || !paused) return
        row?.invalidatePendingInput()
        paused = false
        // Restores the combined enabled-and-visible state rather than assuming input should be on.
        row?.setInputEnabled(enabled && visible)
    }

    // Fails once the control is closed, its preparation no longer applies,
    // or the inserted surface is no longer a direct child of the host.
    private fun ensureCurrent(
        preparation: UiContentPreparation?,
        budget: UiBudget,
        mounted: Boolean
    ) {
        // Without a preparation, the owner must still report active content. With one, host must
        // be a CustomPanelAPI and the preparation must still match this host and budget.
        val valid = !closed &&
            (if (preparation == null) {
                owner?.isContentActive() == true
            } else {
                host is CustomPanelAPI &&
                    preparation.isPreparationFor(host, budget)
            }) &&
            (!mounted || surface?.let { mountedSurface ->
                NativePanelTree.isDirectChild(host, mountedSurface)
            } == true)
        check(valid) { "choice_preparation_retired" }
    }

    companion object {
        fun mount(
            host: UIPanelAPI,
            budget: UiBudget,
            value: ChoiceSnapshot,
            owner: ChoiceOwner,
            preparation: UiContentPreparation? = null,
            contentActive: (() -> Boolean)? = null
        ): ChoiceHandle {
            // The same preparation rule as ensureCurrent, checked before anything is created; the
            // budget rectangle must also fit inside host's current size.
            require(
                if (preparation == null) {
                    owner.isContentActive()
                } else {
                    host is CustomPanelAPI &&
                        preparation.isPreparationFor(
                            host,
                            budget
                        )
                }
            )
            require(
                budget.x + budget.width <= host.position.width &&
                    budget.y + budget.height <= host.position.height
            )
            val mounted = MountedChoiceControl(host, value, owner, contentActive)
            return try {
                mounted.build(budget, preparation)
                ChoiceHandle(mounted)
            } catch (error: Throwable) {
                // Cleared so that close, which refuses while building, can release the partial
                // surface.
                mounted.building = false
                mounted.observe("preparation", error)
                // If cleanup succeeds, the original error propagates unchanged. If cleanup also
                // fails, that failure is attached as suppressed, unless it is the same object, and
                // the error is wrapped in a ChoiceMountException holding a handle to the control.
                val cleanupError = runCatching { mounted.close() }.exceptionOrNull()
                if (cleanupError == null) throw error
                if (cleanupError !== error) error.addSuppressed(cleanupError)
                throw ChoiceMountException(ChoiceHandle(mounted), error)
            }
        }
    }
}
