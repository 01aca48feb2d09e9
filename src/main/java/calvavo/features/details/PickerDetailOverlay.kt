/*
 * Runs a picker's detail panel: each frame advance polls a DetailActivation with the Alt key state
 * from CtrlState, and a subclass's acquireTarget is called when a target is wanted. That subclass
 * builds its body page through claimTarget, preparePage, createPage and replacePage.
 * prepareFragment must run first: it mounts the layout tree into panel and records the body host
 * that page building needs, plus a close control in TOGGLE_ALT mode. Input handlers only queue a
 * dismissal, which the next advance carries out. A per-dialog session map lets a pending
 * activation pass to a later overlay on the same dialog.
 */
package calvavo.features.details

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.campaign.CustomUIPanelPlugin
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import java.util.WeakHashMap
import org.lwjgl.opengl.GL11
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiTreeBindings
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.features.picker.NativePicker
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.NativePresentationOwner
import calvavo.game.ui.bottom
import calvavo.game.ui.childrenCopy
import calvavo.game.ui.contains
import calvavo.game.ui.left
import calvavo.game.ui.right
import calvavo.game.ui.top
import calvavo.ui.controls.DetailCloseControl
import calvavo.ui.controls.DetailCloseControlFactory
import calvavo.ui.controls.UiResourceScope
import calvavo.ui.controls.UiTreeNativeBackend
import calvavo.ui.input.CtrlState
import calvavo.ui.input.DetailActivation
import calvavo.ui.input.DetailActivationMode
import calvavo.ui.input.DetailInputOwnership
import calvavo.ui.input.DetailTargetOwnership
import calvavo.ui.input.UiSurfacePart
import calvavo.ui.layout.DetailPageLayout
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.UiPalette

/**
 * Shared detail-panel lifecycle for picker modes.
 */
internal abstract class PickerDetailOverlay(
    private val frame: NativePicker.Frame,
    private val kind: String,
    sidebar: () -> NativePresentationOwner?,
    protected val width: Float,
    protected val height: Float,
    private val mode: DetailActivationMode,
    private val canInteract: () -> Boolean = { true },
    private val contentActive: () -> Boolean = canInteract,
) : BaseCustomUIPanelPlugin(), UiSurfacePart {
    // Must be assigned before advance, processInput or prepareFragment run, since dismiss,
    // updateVisibility, renderBelow and the mounted tree all read it.
    lateinit var panel: CustomPanelAPI

    // Replaced by a fresh instance on suspension, a modal block or a lifecycle change, so no
    // half-finished Alt gesture carries across them.
    private var activation: DetailActivation
    private var closeControl: DetailCloseControl? = null
    // Set by processInput (Escape or an outside click) and consumed by the next advance, so the
    // dismissal happens in the frame update rather than during input dispatch.
    private var pendingDismiss = false
    private var sidebarProvider: (() -> NativePresentationOwner?)? = sidebar
    // Set only by cancelInput and never cleared; a retired overlay cannot qualify, show content or
    // build pages.
    private var retired = false

    private fun getSidebarVisibility(): NativePresentationOwner? = sidebarProvider?.invoke()
    // Suspension only happens after canInteract has been true at least once, so an overlay that
    // never became usable is not torn down.
    private var qualifiedOnce = false
    private var suspended = false

    init {
        // Reuse a pending activation left on the same dialog by an overlay of the same
        // lifecycle and mode; otherwise start fresh.
        val session = sessions[frame.dialog]
        // An activation is inherited only if the stored session has the current lifecycle revision
        // and the same mode, and is still pending. If the lifecycle revision moved on after the
        // session was stored, a fresh DetailActivation is used.
        activation = session?.takeIf {
            it.lifecycle == CtrlState.lifecycleRevision &&
                it.mode == mode &&
                it.activation.pending
        }?.activation ?: DetailActivation(mode)
    }

    // Cleared after a successful show, so the next miss is logged again even with an unchanged
    // reason.
    private var lastAcquireReason: String? = null
    // Alt press revision this overlay holds in DetailTargetOwnership; released on suspension or
    // failure.
    private var claimedRevision: Long? = null

    /**
     * Records a skipped target lookup once per reason change. Always returns false.
     */
    protected fun targetMiss(reason: String): Boolean {
        // A subclass that misses with "detail_target_owned" every frame logs once, until the
        // reason changes or a target is shown.
        if (reason != lastAcquireReason) {
            lastAcquireReason = reason
            if (RefitSettings.dumpUiDiagnostics) {
                val lifecycle = RFDebugLog.lifecycle(
                    frame.dialog,
                    kind
                )
                RFDebugLog.diagnostic(
                    "picker_details",
                    kind,
                    lifecycle,
                    "details",
                    "acquire",
                    "skipped",
                    reason,
                    mapOf(
                        "revision" to CtrlState.altPressRevision,
                        "pending" to activation.pending
                    )
                )
            }
        }
        return false
    }

    // Claims the picker target for the current Alt press revision; on refusal it records the miss
    // and returns false.
    protected fun claimTarget(): Boolean {
        val revision = CtrlState.altPressRevision
        if (!DetailTargetOwnership.claimPicker(revision)) {
            return targetMiss("detail_target_owned")
        }
        claimedRevision = revision
        return true
    }

    // Called from advance only when the poll asks for a target; returning true without a body page
    // installed makes the check in advance throw, which dismisses the overlay.
    protected abstract fun acquireTarget(): Boolean

    // The finally block makes sure the content's pause callback runs even if touching the close
    // button throws.
    private fun discardQueuedInput() {
        pendingDismiss = false
        try {
            closeControl?.button?.let {
                if (it.isChecked) it.isChecked = false
            }
        } finally {
            pauseContentInput?.invoke()
        }
    }

    // Gate for every frame and input pass. If canInteract holds, it returns true, first resetting
    // state left over from a suspension. Otherwise it returns false and changes nothing when
    // content is still active, when the overlay never qualified, or when it is already suspended.
    // In the remaining case it suspends once: it releases the target claim, dismisses, resets
    // activation and drops this dialog's session.
    private fun qualified(): Boolean {
        if (retired) return false
        if (canInteract()) {
            if (suspended) {
                // Start a fresh activation after a suspension.
                activation = DetailActivation(mode)
                pendingDismiss = false
                closeControl?.button?.isChecked = false
                suspended = false
            }
            qualifiedOnce = true
            return true
        }
        if (contentActive() || !qualifiedOnce || suspended) return false

        suspended = true
        pendingDismiss = false
        closeControl?.button?.isChecked = false
        claimedRevision?.let { DetailTargetOwnership.releasePicker(it) }
        claimedRevision = null
        dismiss()
        activation = DetailActivation(mode)
        sessions.remove(frame.dialog)
        return false
    }

    // Steps run in a fixed order: modal block, lifecycle change, queued close, poll, session
    // store, target acquisition, visibility. Any throwable releases the claim and dismisses, and
    // is logged when diagnostics are on, but is not rethrown.
    final override fun advance(amount: Float) {
        // Skipped while a page is being built or an unreleased pending page exists, so no frame
        // sees a half-built body.
        if (preparingPage || pendingPage != null || !qualified()) return
        try {
            // Returns early, so neither the session nor the visibility is updated while a modal
            // owns the dialog.
            if (DetailInputOwnership.blockedByModal(frame.dialog)) {
                dismiss()
                activation = DetailActivation(mode)
                return
            }
            val revision = CtrlState.lifecycleRevision
            if (lifecycleRevision != revision) {
                lifecycleRevision = revision
                dismiss()
                activation = DetailActivation(mode)
            }
            // A checked close button counts as a close request and is unchecked right away so it
            // acts once.
            val explicitClose = closeControl?.button?.isChecked == true
            if (pendingDismiss || explicitClose) {
                pendingDismiss = false
                closeControl?.button?.isChecked = false
                dismiss()
            }
            val update = activation.poll(CtrlState.altHeld, CtrlState.altPressRevision, amount)
            // Stored every frame so that an overlay created later on the same dialog can inherit a
            // pending activation.
            sessions[frame.dialog] = Session(lifecycleRevision, mode, activation)
            if (update.dismiss) dismiss()
            if (update.acquireTarget && acquireTarget()) {
                check(contentPage != null) { "detail_page_unavailable" }
                activation.shown()
                lastAcquireReason = null
            }
            updateVisibility()
        } catch (error: Throwable) {
            claimedRevision?.let { DetailTargetOwnership.releasePicker(it) }
            claimedRevision = null
            dismiss()
            if (RefitSettings.dumpUiDiagnostics) {
                val lifecycle = RFDebugLog.lifecycle(
                    frame.dialog,
                    kind
                )
                RFDebugLog.diagnostic(
                    "picker_details",
                    kind,
                    lifecycle,
                    "details",
                    "acquire",
                    "failure",
                    "detail_overlay_failed",
                    mapOf(
                        "errorType" to error.javaClass.name,
                        "message" to error.message,
                        "bodyPreparing" to preparingPage,
                        "bodyCleanupPending" to (pendingPage != null)
                    )
                )
            }
        }
    }

    // Only records intent: Escape consumed while active queues a dismissal, and in TOGGLE_ALT an
    // unconsumed mouse-down outside panel does too.
    final override fun processInput(events: List<InputEventAPI>) {
        if (preparingPage || pendingPage != null || !qualified()) return
        if (DetailInputOwnership.consumeEscape(events, activation.active)) {
            pendingDismiss = true
            return
        }
        if (mode == DetailActivationMode.TOGGLE_ALT && activation.active) {
            val outside = events.any { event ->
                !event.isConsumed && event.isMouseDownEvent &&
                    !contains(panel, event.x, event.y)
            }
            if (outside) pendingDismiss = true
        }
    }

    // Hides the panel, close surface and details ownership, and shows the sidebar again; the
    // content page stays mounted with its inputs cancelled.
    private fun dismiss() {
        activation.dismiss()
        panel.opacity = 0f
        closeControl?.surface?.opacity = 0f
        getSidebarVisibility()?.setHidden(false)
        DetailInputOwnership.setVisible(this, false)
        contentPage?.let(NativePanelTree::cancelInputs)
    }

    // Retires the overlay for good. A pending activation is saved into the dialog's session for a
    // later overlay, and this overlay switches to a fresh one first. Without that switch, dismiss
    // would call dismiss on the saved activation.
    final override fun cancelInput() {
        retired = true
        val release = activation.pending
        val saved = activation
        if (release) activation = DetailActivation(mode)
        dismiss()
        if (release) sessions[frame.dialog] = Session(lifecycleRevision, mode, saved)
        getSidebarVisibility()?.close()
        sidebarProvider = null
    }

    // Compared against CtrlState each advance; a change dismisses and restarts the activation.
    private var lifecycleRevision = CtrlState.lifecycleRevision

    private fun contentVisible() = !retired && contentActive() && activation.active

    // True only for the page currently installed by replacePage, while it is a direct child of a
    // body host that is still mounted under panel and nothing has queued a dismissal or opened a
    // modal.
    protected fun contentInputActive(content: CustomPanelAPI): Boolean =
        !retired && contentActive() && activation.active &&
            !pendingDismiss &&
            !DetailInputOwnership.blockedByModal(frame.dialog) &&
            bodyContentActive() &&
            contentPage === content &&
            bodyHost?.let { host ->
                NativePanelTree.isMountedUnder(panel, host) &&
                    NativePanelTree.isDirectChild(host, content)
            } == true

    // Adds the build-time conditions to contentInputActive: no page preparation or pending
    // cleanup, interaction allowed, and the body port accepting input.
    protected fun contentQualified(content: CustomPanelAPI): Boolean =
        !preparingPage && pendingPage == null && canInteract() &&
            bodyQualified() && contentInputActive(content)

    // Unmounts the old page and mounts the replacement at the host's top-left, then records it
    // with its pause callback. During preparePage, ownership is rechecked after each step, so a
    // retirement midway throws. Outside preparation a failure cancels and unmounts the
    // replacement, adding cleanup errors as suppressed. During preparation cleanup is left to
    // preparePage.
    protected fun replacePage(replacement: CustomPanelAPI, pauseInput: () -> Unit = {}) {
        val host = contentHost()
        try {
            contentPage?.let {
                NativePanelTree.cancelInputs(it)
                if (preparingPage) requirePageOwner(host)
                NativePanelTree.unmount(host, it)
            }
            if (preparingPage) requirePageOwner(host)
            // Cleared before mounting, so a failure partway leaves no reference to a page that is
            // gone.
            contentPage = null
            pauseContentInput = null
            NativePanelTree.mountOnce(host, replacement)
            if (preparingPage) requirePageOwner(host)
            replacement.position.inTL(0f, 0f)
            if (preparingPage) {
                requirePageOwner(host)
                check(NativePanelTree.isDirectChild(host, replacement)) {
                    "picker_detail_body_not_mounted"
                }
            }
            contentPage = replacement
            pauseContentInput = pauseInput
        } catch (error: Throwable) {
            if (!preparingPage) {
                runCatching { NativePanelTree.cancelInputs(replacement) }
                    .onFailure(error::addSuppressed)
                runCatching { NativePanelTree.unmount(host, replacement) }
                    .onFailure(error::addSuppressed)
            }
            throw error
        }
    }

    private fun updateVisibility() {
        val visible = contentVisible()
        panel.opacity = if (visible) 1f else 0f
        closeControl?.surface?.opacity = if (visible) 1f else 0f
        // While the content is active, the sidebar is hidden whenever the details are shown.
        if (contentActive()) getSidebarVisibility()?.setHidden(visible)
        DetailInputOwnership.setVisible(this, visible)
    }

    // Compiles a DetailPageLayout for width by height at the screen's responsive metrics, with a
    // flag that is true only in TOGGLE_ALT mode. It binds the body and close slots and mounts the
    // tree into panel. The returned lease drives the mounted tree, and its close releases every
    // registered resource.
    fun prepareFragment(context: UiContentPreparation): UiContentLease {
        context.requirePreparing()
        val screen = Global.getSettings()
        val metrics = ResponsiveMetrics.forScreen(screen.screenWidth, screen.screenHeight)
        val definition = DetailPageLayout.compile(
            width, height, metrics,
            mode == DetailActivationMode.TOGGLE_ALT
        )
        val resources = UiResourceScope()
        // Stays true until the backend prepare call returns or throws; the check registered with
        // shell-input fails if it runs before then.
        var publishing = true
        context.deferCleanup("detail-fragment", resources)
        resources.own("shell-input", ::cancelInput, {
            check(!publishing) { "picker_detail_fragment_preparing" }
        })
        val bindings = UiTreeBindings(
            mapOf(
                "hull-detail-body" to object : UiExternalContent {
                    override fun prepare(port: UiContentPreparation): UiContentLease {
                        // These port values feed contentHost, requirePageOwner and the content
                        // predicates until the body cleanup resets them.
                        bodyHost = port.surface
                        bodyQualified = port::acceptsInput
                        bodyContentActive = port::isContentActive
                        // Refuses to run during page preparation. It releases the pending page,
                        // then cancels and unmounts every other child of the surface, keeping the
                        // first error and suppressing later ones. It throws only after all pages
                        // were tried. Host and predicates are reset only when nothing failed.
                        port.deferCleanup(
                            "body",
                            AutoCloseable {
                                check(!preparingPage) {
                                    "picker_detail_body_preparing"
                                }
                                val pane = port.surface
                                var failure: Throwable? = null
                                val preserved = pendingPage
                                runCatching { releasePendingPage() }
                                    .onFailure { failure = it }
                                pane.childrenCopy
                                    .filterNot { it === preserved }
                                    .forEach { page ->
                                        runCatching {
                                            NativePanelTree.cancelInputs(page)
                                            NativePanelTree.unmount(pane, page)
                                        }.onFailure { error ->
                                            failure =
                                                failure?.also {
                                                    it.addSuppressed(error)
                                                } ?: error
                                        }
                                    }
                                failure?.let { throw it }
                                contentPage = null
                                pauseContentInput = null
                                bodyHost = null
                                bodyQualified = { false }
                                bodyContentActive =
                                    { false }
                            },
                        )
                        return object : UiContentLease {
                            override val contentHeight = port.budget.height

                            override fun deactivate() {}

                            override fun reactivate() {}

                            override fun close() {}
                        }
                    }
                },
                "hull-detail-close" to object : UiExternalContent {
                    override fun prepare(port: UiContentPreparation): UiContentLease {
                        // Cleanup cancels the close surface's inputs and forgets the control, so
                        // advance no longer reads its button.
                        port.deferCleanup("close-input", AutoCloseable {
                            NativePanelTree.cancelInputs(port.surface)
                            closeControl = null
                        })
                        // In other modes closeControl stays null, so advance never sees an
                        // explicit close.
                        if (mode == DetailActivationMode.TOGGLE_ALT) {
                            closeControl = DetailCloseControlFactory.fill(
                                port.surface,
                                metrics.controlWidth
                            )
                        }
                        return object : UiContentLease {
                            override val contentHeight = port.budget.height

                            override fun deactivate() {}

                            override fun reactivate() {}

                            override fun close() {}
                        }
                    }
                }
            )
        )
        val plan = definition.validate(definition.description, definition.budget, bindings)
        // Any action callback from the tree raises picker_details_native_actions_only; the overlay
        // reacts only to native controls.
        val mounted = try {
            UiTreeNativeBackend(
                panel, definition.budget, bindings,
                context.driveMode, false,
                { !retired && context.isContentActive() },
                context::inputAdmission,
            ).prepare(definition.description, plan, resources) { _, _ ->
                error("picker_details_native_actions_only")
            }
        } finally {
            publishing = false
        }
        // Deactivates the mounted tree when the resource scope closes.
        resources.own("fragment-driver", mounted::deactivate, {})
        // Fail if the overlay was retired while the fragment was being prepared.
        check(!retired) { "picker_detail_fragment_returned_after_retirement" }
        updateVisibility()
        // After close, the closed flag turns activate, deactivate and reactivate into no-ops.
        return object : UiContentLease {
            private var closed = false
            override val contentHeight = context.budget.height

            override fun activate() {
                if (!closed) {
                    mounted.activate()
                    updateVisibility()
                }
            }

            // Besides deactivating the tree, drops a queued dismissal and the close button state
            // and pauses content input, so nothing acts on reactivation.
            override fun deactivate() {
                if (!closed) {
                    mounted.deactivate()
                    discardQueuedInput()
                    updateVisibility()
                }
            }

            // The page publishing this port presents the mounted tree.
            override fun published() {
                if (!closed) {
                    mounted.published()
                    updateVisibility()
                }
            }

            override fun reactivate() {
                if (!closed) {
                    // Discards activation input up to the current Alt press revision, so a press
                    // made while inactive does not toggle the details.
                    activation.discardInput(CtrlState.altPressRevision)
                    discardQueuedInput()
                    mounted.reactivate()
                }
            }

            override fun close() {
                closed = true
                resources.close()
            }
        }
    }

    // Page currently shown under the body host; set only by replacePage and cleared by
    // releasePendingPage or the body cleanup.
    private var contentPage: CustomPanelAPI? = null
    private var bodyHost: CustomPanelAPI? = null
    // False until the body slot is prepared and again after its cleanup, which blocks page
    // building and content input.
    private var bodyQualified: () -> Boolean = { false }

    private var bodyContentActive: () -> Boolean = { false }

    private var pauseContentInput: (() -> Unit)? = null

    // True only while preparePage runs its build; advance, processInput and renderBelow do nothing
    // while it is set.
    private var preparingPage = false
    private var preparingPageHost: CustomPanelAPI? = null
    // Most recent page from createPage in the current build; cleared when the build succeeds and
    // released when it fails.
    private var pendingPage: CustomPanelAPI? = null

    protected fun contentHost(): CustomPanelAPI = checkNotNull(bodyHost) { "detail_body_not_prepared" }

    protected fun preparePage(build: () -> Unit) {
        // Parses as (pendingPage != null) == false, so it requires no build in progress and no
        // pending page.
        check(!preparingPage && pendingPage != null == false) {
            "picker_detail_body_cleanup_pending"
        }
        val host = contentHost()
        requirePageOwner(host)
        preparingPage = true
        preparingPageHost = host
        // On success the built page stays mounted if replacePage installed it; on failure the
        // pending page is unmounted and the original error is rethrown with release errors
        // suppressed.
        try {
            build()
            requirePageOwner(host)
            pendingPage = null
            preparingPageHost = null
        } catch (error: Throwable) {
            runCatching { releasePendingPage() }
                .onFailure { if (it !== error) error.addSuppressed(it) }
            throw error
        } finally {
            preparingPage = false
        }
    }

    // Usable only inside preparePage; the page has the host's current size and is tracked as
    // pendingPage until the build ends.
    protected fun createPage(plugin: CustomUIPanelPlugin? = null): CustomPanelAPI {
        check(preparingPage) { "picker_detail_body_not_preparing" }
        val host = checkNotNull(preparingPageHost)
        val page = Global.getSettings().createCustom(
            host.position.width,
            host.position.height,
            plugin
        )
        pendingPage = page
        requirePageOwner(host)
        return page
    }

    // Throws if the overlay retired, interaction stopped, the body port stopped accepting input,
    // or the host was replaced or unmounted from panel.
    private fun requirePageOwner(host: CustomPanelAPI) {
        check(!retired && canInteract() && bodyQualified() &&
            bodyHost === host &&
            NativePanelTree.isMountedUnder(panel, host)) {
            "picker_detail_body_preparation_retired"
        }
    }

    // With no pending page it only clears the preparing host. Otherwise it cancels and unmounts
    // that page, and clears contentPage if it was the same page.
    private fun releasePendingPage() {
        val page = pendingPage
        if (page == null) {
            preparingPageHost = null
            return
        }
        NativePanelTree.cancelInputs(page)
        NativePanelTree.unmount(checkNotNull(preparingPageHost), page)
        if (contentPage === page) {
            contentPage = null
            pauseContentInput = null
        }
        pendingPage = null
        preparingPageHost = null
    }

    // Draws the palette's detail surface colour behind the panel, only while visible and with no
    // page build pending. Components 0–255 are scaled to 0–1, and alpha is alphaMult × 0.97, for
    // example 0.97 at full fade. Push and pop of the attribute state restore GL settings even if
    // drawing throws.
    final override fun renderBelow(alphaMult: Float) {
        if (preparingPage || pendingPage != null || !contentVisible()) return
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS)
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D)
            GL11.glEnable(GL11.GL_BLEND)
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
            val surface = UiPalette.detailSurface()
            GL11.glColor4f(
                surface.red / 255f,
                surface.green / 255f,
                surface.blue / 255f,
                alphaMult * 0.97f
            )
            GL11.glRectf(panel.left, panel.bottom, panel.right, panel.top)
        } finally {
            GL11.glPopAttrib()
        }
    }

    // Snapshot that decides whether a later overlay may inherit an activation.
    private data class Session(
        val lifecycle: Long,
        val mode: DetailActivationMode,
        val activation: DetailActivation
    )

    /**
     * Pending ALT state is kept per dialog.
     */
    companion object {
        /**
         * Keyed weakly by dialog, so an entry goes away once its dialog is no longer reachable;
         * shared by all overlays.
         */
        private val sessions = WeakHashMap<Any, Session>()
    }
}
