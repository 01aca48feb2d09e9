/*
 * Tracks whether Control and the configured detail key are held, and where the pointer is, for a
 * dialog. It does this by mounting a full-size custom panel whose plugin receives the dialog's
 * input. install builds a CtrlTracker and attaches its panel while the tracker is marked
 * preparing, and records the panel in installed only after every step succeeds. uninstall cancels
 * the tracker and unmounts its panel. The tracker's processInput feeds onEvents, which updates the
 * volatile flags, the mouse coordinates and the revision counters that other code polls.
 */
package calvavo.ui.input

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import org.lwjgl.input.Keyboard
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.ColorLabOverlay
import calvavo.diagnostics.ui.PickerDiagnostics
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.fillParent
import calvavo.game.ui.height
import calvavo.game.ui.width
import calvavo.ui.style.ColorDefinitions

object CtrlState {
    /**
     * True while either Control key is held, according to keyState, after the last accepted key
     * event.
     */
    @Volatile var held: Boolean = false
        private set

    @Volatile var altHeld: Boolean = false
        private set

    /**
     * Increases only when the detail key goes from released to held, so a reader that stores the
     * last value it saw can detect a new press.
     */
    @Volatile var altPressRevision: Long = 0
        private set

    /**
     * Stays NaN until the first mouse event arrives.
     */
    @Volatile var mouseX: Float = Float.NaN
        private set
    @Volatile var mouseY: Float = Float.NaN
        private set
    @Volatile var pointerRevision: Long = 0
        private set
    /**
     * Increases on every endAltLifecycle call, which includes close actions and resetModifiers.
     */
    @Volatile var lifecycleRevision: Long = 0
        private set

    /**
     * Keys are weak, and each value is a WeakReference, so an entry here does not keep the dialog
     * or its mounted panel reachable.
     */
    private val installed = WeakHashMap<UIPanelAPI, WeakReference<CustomPanelAPI>>()
    /**
     * A dialog listed here is being mounted or torn down, and install returns at once for it. This
     * blocks a second install while one is in progress.
     */
    private val preparations = WeakHashMap<UIPanelAPI, CtrlTracker>()
    private val keyState = KeyPressState()

    fun isTransparentTracker(component: UIComponentAPI): Boolean =
        component is CustomPanelAPI && component.plugin is CtrlTracker

    fun endAltLifecycle() {
        altHeld = false
        keyState.release(*InputActions.detailCodes(RefitSettings.detailKey))
        DetailInputOwnership.clear()
        lifecycleRevision++
    }

    fun resetModifiers() {
        keyState.reset()
        held = false
        endAltLifecycle()
    }

    fun install(dialog: UIPanelAPI, refreshPresentation: () -> Unit) {
        if (dialog in preparations) return
        // If a panel is already mounted, install only resizes it to the dialog's current size.
        installed[dialog]?.get()?.let {
            it.position.setSize(dialog.width, dialog.height)
            return
        }
        val tracker = CtrlTracker(dialog, refreshPresentation)
        preparations[dialog] = tracker
        var failure: Throwable? = null
        try {
            val header = Global.getSettings().createCustom(dialog.width, dialog.height, tracker)
            tracker.panel = header
            // Each mounting step can run other code that cancels the tracker, for example a nested
            // uninstall. This check throws in that case, so mounting stops part way and the
            // failure path cleans up.
            tracker.requirePreparing()
            header.position.setSize(dialog.width, dialog.height)
            tracker.requirePreparing()
            header.position.inTL(0f, 0f)
            tracker.requirePreparing()
            dialog.addComponent(header)
            tracker.requirePreparing()
            // The header must end up as a direct child of the dialog, or the mount counts as
            // failed.
            if (!NativePanelTree.isDirectChild(dialog, header)) {
                error("ctrl_tracker_mount_unresolved")
            }
            ColorLabOverlay.install(dialog)
            tracker.requirePreparing()
            dialog.bringComponentToTop(header)
            tracker.requirePreparing()
            installed[dialog] = WeakReference(header)
        } catch (error: Throwable) {
            // Cancelling first means the half-mounted tracker ignores any later advance or input.
            tracker.cancelInput()
            failure = error
        } finally {
            // preparing is cleared on both paths, so the preparing check in uninstall can pass
            // during failure cleanup.
            tracker.preparing = false
        }
        failure?.let { error ->
            runCatching { uninstall(dialog) }.onFailure { if (it !== error) error.addSuppressed(it) }
            throw error
        }
        // This is reached only on success; on failure, uninstall has already handled the
        // preparations entry.
        preparations.remove(dialog)
        tracker.observe("mount")
    }

    internal fun installedPanel(dialog: UIPanelAPI): CustomPanelAPI? = installed[dialog]?.get()

    fun uninstall(dialog: UIPanelAPI) {
        val reference = installed[dialog]
        val panel = reference?.get()
        // The tracker comes from a pending preparation if there is one, and otherwise from the
        // mounted panel's plugin.
        val tracker = preparations[dialog] ?: panel?.plugin as? CtrlTracker
        var failure: Throwable? = null

        // Runs each cleanup step; the first failure is kept and later ones are attached as suppressed.
        fun attempt(action: () -> Unit) {
            runCatching(action).onFailure {
                val first = failure
                if (first == null) failure = it else if (first !== it) first.addSuppressed(it)
            }
        }

        if (tracker != null) {
            // Registering the tracker here makes install a no-op while teardown runs.
            preparations[dialog] = tracker
            tracker.cancelInput()
            attempt {
                check(!tracker.preparing) { "ctrl_tracker_preparation_pending" }
                check(!tracker.closing) { "ctrl_tracker_cleanup_pending" }
                tracker.closing = true
                try {
                    tracker.returnedPanel()?.let { NativePanelTree.unmount(dialog, it) }
                } finally {
                    tracker.closing = false
                }
                // Both maps are cleared only if the unmount succeeds. After a failure the tracker
                // stays in preparations, so install keeps returning early until uninstall is
                // called again.
                installed.remove(dialog)
                preparations.remove(dialog)
            }
        } else {
            // With no tracker, only the stale installed entry is dropped.
            installed.remove(dialog)
        }
        // The overlay is removed even if the tracker step failed.
        attempt { ColorLabOverlay.uninstall(dialog) }
        tracker?.observe("cleanup", failure)
        failure?.let { throw it }
    }

    fun onEvents(events: List<InputEventAPI>, context: UIComponentAPI? = null) {
        val ownershipBlocked = context != null && DetailInputOwnership.blockedByModal(context)
        for (event in events) {
            if (event.isConsumed) continue
            // While a modal blocks ownership, only key-up events for the detail key or either
            // Control key pass through, so a release seen under the modal still clears the held
            // state.
            if (ownershipBlocked && !(event.isKeyUpEvent && (
                    DetailKeyBinding.matches(RefitSettings.detailKey, event.eventValue) ||
                        event.eventValue == Keyboard.KEY_LCONTROL ||
                        event.eventValue == Keyboard.KEY_RCONTROL
                    ))) continue
            if (InputActions.close(event)) {
                // The close event is consumed only when a detail view is visible; otherwise other
                // handlers still receive it.
                if (DetailInputOwnership.hasVisibleDetail()) event.consume()
                endAltLifecycle()
                continue
            }
            if (event.isMouseEvent) {
                mouseX = event.x.toFloat()
                mouseY = event.y.toFloat()
                // Only moves and presses bump pointerRevision. Other mouse events update the
                // coordinates without bumping it.
                if (event.isMouseMoveEvent || event.isMouseDownEvent) pointerRevision++
            }
            // Events that KeyInput.read cannot map to a key edge stop here.
            val input = KeyInput.read(event) ?: continue
            // Presses of disabled keys are dropped, but their releases are still accepted, so held
            // state can always clear.
            if (input.edge == KeyEdge.DOWN && !InputActions.keyEnabled(input.code)) continue
            keyState.accept(input)
            held = keyState.held(Keyboard.KEY_LCONTROL, Keyboard.KEY_RCONTROL)
            if (DetailKeyBinding.matches(RefitSettings.detailKey, input.code)) {
                val was = altHeld
                altHeld = keyState.held(*InputActions.detailCodes(RefitSettings.detailKey))
                // Example: the detail key was released and is now held, so altPressRevision goes
                // from 4 to 5. A repeated down event while already held leaves it at 5.
                if (!was && altHeld) altPressRevision++
            }
        }
    }

    private class CtrlTracker(
        private val dialog: UIPanelAPI,
        refreshPresentation: () -> Unit,
    ) : BaseCustomUIPanelPlugin(), CancellableUiInput {
        /**
         * Once set, cancelled is never cleared, so a cancelled tracker stays inert.
         */
        private var cancelled = false
        var preparing = true
        var closing = false
        private var observation: String? = null
        private val diagnostics = DiagnosticInputHost(
            { !cancelled && RefitSettings.dumpUiDiagnostics && !DetailInputOwnership.blockedByModal(dialog) },
            {
                ColorDefinitions.load()
                refreshPresentation()
                ColorLabOverlay.reloaded()
            },
            { ColorLabOverlay.toggle() },
        )
        lateinit var panel: CustomPanelAPI

        /**
         * Logs a lifecycle phase at most once per distinct state, and resets its memory whenever
         * diagnostics are off.
         */
        fun observe(phase: String, error: Throwable? = null) {
            if (!RefitSettings.dumpUiDiagnostics) {
                observation = null
                return
            }
            // Example: a successful mount produces "mount:false:false:false:null", and the same
            // signature again is skipped.
            val signature = "$phase:$cancelled:$preparing:$closing:${error?.javaClass?.name}"
            if (observation == signature) return
            observation = signature
            RFDebugLog.diagnostic(
                "ctrl_tracker",
                "observer",
                RFDebugLog.lifecycle(dialog, "observer"),
                "tracker",
                phase,
                if (error == null) "success" else "failure",
                if (error == null) null else "tracker_cleanup_pending",
                mapOf(
                    "retired" to cancelled,
                    "preparing" to preparing,
                    "closing" to closing,
                    "rootReturned" to ::panel.isInitialized,
                    "errorType" to error?.javaClass?.name,
                    "retryBoundary" to "EXPLICIT_CLOSE",
                ),
            )
        }

        fun requirePreparing() {
            check(!cancelled) { "ctrl_tracker_preparation_retired" }
        }

        override fun advance(amount: Float) {
            if (cancelled || preparing) return
            diagnostics.advance(amount)
            // The panel is resized to the dialog every frame, so it keeps covering the dialog
            // after a resize.
            panel.fillParent(dialog)
        }

        fun returnedPanel(): CustomPanelAPI? = if (::panel.isInitialized) panel else null

        override fun processInput(events: List<InputEventAPI>) {
            // No events are handled until mounting finishes or after cancellation.
            if (cancelled || preparing) return
            PickerDiagnostics.firstInput(dialog, events)
            diagnostics.processInput(events)
            onEvents(events, dialog)
        }

        override fun cancelInput() {
            cancelled = true
            diagnostics.cancelInput()
        }

    }
}
