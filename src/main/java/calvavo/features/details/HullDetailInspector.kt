/*
 * Installs, once per refit tab, a hidden custom panel that shows a detail page for the refit hull,
 * an installed weapon or a fighter wing when Alt is used over the ship display. attach finds the
 * refit panel, ship display and fleet list by reflection, builds a Plugin, registers its teardown
 * in a UiResourceScope stored weakly by tab, then mounts the shell, publishes its page tree and
 * orders it among the tab's children. Each frame Plugin.advance syncs the configured mode, polls
 * Alt state from CtrlState, resolves the hovered target one frame after the press and rebuilds the
 * body through prepareBody, createBody and replacePage. The flags cancelled, layerFailed,
 * preparingBody and pendingBody gate advance, input and drawing so nothing runs on a retired or
 * half-built body, and close or cancelInput tears everything down.
 */
package calvavo.features.details

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.campaign.CustomUIPanelPlugin
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import org.lwjgl.opengl.GL11
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiTreeAction
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDriveMode
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiTreeMountException
import calvavo.api.ui.UiTreeOwner
import calvavo.api.ui.UiTreeState
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.features.picker.NativeEquipmentContext
import calvavo.features.picker.NativePicker
import calvavo.features.picker.PickerIntegration
import calvavo.features.targettest.TargetTestRefit
import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativeLayerOrder
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.bottom
import calvavo.game.ui.childrenCopy
import calvavo.game.ui.contains
import calvavo.game.ui.height
import calvavo.game.ui.left
import calvavo.game.ui.right
import calvavo.game.ui.top
import calvavo.game.ui.width
import calvavo.localization.I18n
import calvavo.ui.controls.DetailCloseControl
import calvavo.ui.controls.DetailCloseControlFactory
import calvavo.ui.controls.MountedUiTree
import calvavo.ui.controls.UiResourceScope
import calvavo.ui.input.CancellableUiInput
import calvavo.ui.input.CtrlState
import calvavo.ui.input.DetailActivation
import calvavo.ui.input.DetailActivationMode
import calvavo.ui.input.DetailInputOwnership
import calvavo.ui.input.DetailTargetOwnership
import calvavo.ui.layout.DetailPageLayout
import calvavo.ui.layout.HullInspectorLayout
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.UiPalette

object HullDetailInspector {
    /**
     * Keys are weak, so a discarded tab is not kept reachable by this map; a present entry makes
     * attach a no-op, and close removes it only once its scope reports closed.
     */
    private val installed = WeakHashMap<UIPanelAPI, UiResourceScope>()

    fun attach(tab: UIPanelAPI) {
        // An entry that is still registered, even one whose close only partly succeeded, blocks a
        // second installation on the same tab.
        if (installed.containsKey(tab)) return
        // A thrown reflection error, a missing method, two zero-argument matches (singleOrNull) or
        // a result that is not a panel all yield null, and attach returns before registering
        // anything.
        val refitPanel = runCatching {
            GameAccess.getMethodsMatching(tab, "getRefitPanel", 0)
                .singleOrNull()?.invoke(tab)
        }.getOrNull() as? UIPanelAPI ?: return
        // Without a ship display there is nothing to hover over, so no shell is installed.
        val display = runCatching {
            GameAccess.getMethodsMatching(refitPanel, "getShipDisplay", 0)
                .singleOrNull()?.invoke(refitPanel)
        }.getOrNull() as? UIComponentAPI ?: return
        val settings = Global.getSettings()
        // Metrics come from the screen size and supply the padding; a layout measurement that
        // throws also aborts attach before any state exists.
        val metrics = ResponsiveMetrics.forScreen(settings.screenWidth, settings.screenHeight)
        val pageBounds = runCatching {
            HullInspectorLayout.measure(tab.width, tab.height, metrics.padding)
        }.getOrNull() ?: return
        val width = pageBounds.width
        val height = pageBounds.height
        // The fleet list is optional: a failed lookup leaves it null and it is simply left out of
        // the workspace layers.
        val fleetList = runCatching {
            GameAccess.getMethodsMatching(tab, "getFleetList", 0)
                .singleOrNull()?.invoke(tab)
        }.getOrNull() as? UIComponentAPI
        // Each workspace layer is mapped to the direct child of the tab that holds it.
        val workspaceLayers = sequenceOf(refitPanel, fleetList)
            .filterNotNull()
            .mapNotNull { layer ->
                tab.childrenCopy.firstOrNull { child ->
                    child === layer ||
                        (child is UIPanelAPI && NativePanelTree.isMountedUnder(child, layer))
                }
            }
            .distinctBy { System.identityHashCode(it) }
            .toList()
        // The plugin gets the resolved layers: if the refit panel and fleet list sit inside one
        // tab child, distinctBy on identity keeps that child once, and a layer with no matching
        // child is dropped; advance later raises the shell above these.
        val plugin = Plugin(
            tab = tab,
            refitPanel = refitPanel,
            target = display,
            width = width,
            height = height,
            workspaceLayers = workspaceLayers
        )
        // This installation scope owns the shell and the plugin's teardown; the plugin's own page
        // tree lives in a separate scope that releaseResources closes.
        val installation = UiResourceScope()
        // Cleanup lambdas reach the plugin and tab only through weak references, so the scope
        // stored as a WeakHashMap value does not strongly hold its own key and pin the tab.
        val pluginReference = WeakReference(plugin)
        val tabReference = WeakReference(tab)
        // Stays null until createCustom succeeds, so a failure before that leaves the shell entry
        // nothing to unmount.
        var shell: WeakReference<CustomPanelAPI>? = null
        // The first phase of each entry copies the weak target into these strong locals, so the
        // second phase still has it even if the weak reference clears in between.
        var cleanupShell: CustomPanelAPI? = null
        var cleanupOwner: Plugin? = null
        // First action cancels the shell's input; second unmounts it only when it is still a
        // direct child of the same tab, so a shell already removed elsewhere is left alone.
        installation.own(
            "native-shell",
            {
                cleanupShell = shell?.get()
                cleanupShell?.let { NativePanelTree.cancelInputs(it) }
            },
            {
                val panel = cleanupShell ?: shell?.get()
                val targetTab = tabReference.get()
                if (panel != null && targetTab != null && NativePanelTree.isDirectChild(targetTab, panel)) {
                    NativePanelTree.unmount(targetTab, panel)
                }
                cleanupShell = null
            }
        )
        // First action retires the plugin's input handling; second releases its page tree and body
        // panels, reusing the owner captured in the first phase when available.
        installation.own(
            "shell-resources",
            {
                cleanupOwner = pluginReference.get()
                cleanupOwner?.retireInput()
            },
            {
                (cleanupOwner ?: pluginReference.get())?.releaseResources()
                cleanupOwner = null
            }
        )
        // Registered before anything is mounted, so the catch block's close(tab) finds this scope
        // and undoes whatever steps already ran.
        plugin.installation = installation
        installed[tab] = installation
        try {
            // The shell is recorded as soon as it exists, ahead of every step that can throw, so
            // cleanup can always find it.
            val openedPanel = Global.getSettings().createCustom(width, height, plugin)
            shell = WeakReference(openedPanel)
            // panel is lateinit and must be set before installControls, because preparePageTree
            // mounts the page tree into it.
            plugin.panel = openedPanel
            plugin.installControls()
            // Placed at the measured page origin inside the tab.
            tab.addComponent(openedPanel).inTL(pageBounds.x, pageBounds.y)
            // The tree is prepared by installControls but only published once the shell is
            // attached to the tab.
            plugin.publishPageTree()
            NativeLayerOrder.orderLocalChildren(tab, listOf(openedPanel))
            CtrlState.install(tab, NativePicker::refreshOpenPickers)
        } catch (failure: Throwable) {
            // Any failure rolls back through close; a cleanup error is attached as suppressed to
            // the original failure, which is the one rethrown.
            runCatching { HullDetailInspector.close(tab) }.exceptionOrNull()?.let { cleanupFailure ->
                failure.addSuppressed(cleanupFailure)
            }
            // pendingCleanup reports whether the rollback left parts of the scope open.
            if (RefitSettings.dumpUiDiagnostics) {
                RFDebugLog.diagnostic("alt_details", "hull", RFDebugLog.lifecycle(tab, "hull"),
                    "shell", "attach", "failure", "shell_prepare_failed",
                    mapOf("pendingCleanup" to !installation.isClosed,
                        "cleanupFailures" to failure.suppressed.size))
            }
            throw failure
        }
    }

    /**
     * Entry is removed only if the scope reports closed and the map still holds this same scope,
     * so after a partial failure the tab stays registered and later attach calls stay no-ops;
     * nothing here retries.
     */
    internal fun close(tab: UIPanelAPI) {
        val installation = installed[tab] ?: return
        try {
            installation.close()
        } finally {
            if (installation.isClosed && installed[tab] === installation) {
                installed.remove(tab)
            }
            if (RefitSettings.dumpUiDiagnostics) {
                RFDebugLog.diagnostic("alt_details", "hull", RFDebugLog.lifecycle(tab, "hull"),
                    "shell", "cleanup", if (installation.isClosed) "success" else "failure",
                    if (installation.isClosed) "shell_cleanup_complete" else "shell_cleanup_pending",
                    mapOf("pendingKeys" to installation.pendingKeys, "automaticRetry" to false))
            }
        }
    }

    /**
     * Panel plugin that owns the detail page for one tab: it tracks the activation state machine,
     * builds and swaps body panels, keeps the shell above workspace layers, and implements
     * CancellableUiInput so teardown can be started from the input side.
     */
    internal class Plugin(
        val tab: UIPanelAPI,
        private val refitPanel: UIPanelAPI,
        private val target: UIComponentAPI,
        private val width: Float,
        private val height: Float,
        private val workspaceLayers: List<UIComponentAPI>
    ) : BaseCustomUIPanelPlugin(), CancellableUiInput {
        /**
         * Set once by retireInput and never cleared; afterwards advance, processInput and
         * renderBelow return early and page preparation is refused.
         */
        private var cancelled = false
        /**
         * Assigned by attach right after construction; cancelInput falls back to local teardown
         * while it is null.
         */
        var installation: UiResourceScope? = null
        /**
         * Owns the page-tree entry registered by preparePageTree; closed by releaseResources.
         */
        private val resources = UiResourceScope()
        var pageTree: UiTreeHandle? = null
        var bodyHost: CustomPanelAPI? = null
        var closeHost: CustomPanelAPI? = null
        /**
         * Extra gate consulted by contentQualified before the target test may open; it accepts
         * everything by default.
         */
        var bodyQualified: () -> Boolean = { true }
        lateinit var panel: CustomPanelAPI
        /**
         * Snapshot of the configured mode; syncMode compares it with the setting each frame and
         * replaces activation when they differ.
         */
        private var mode = RefitSettings.weaponDetailMode
        private var activation = DetailActivation(mode)
        private var close: DetailCloseControl? = null
        private var page: CustomPanelAPI? = null
        /**
         * True only while a build lambda runs inside prepareBody; releaseBody refuses to run while
         * it is set.
         */
        private var preparingBody = false
        /**
         * Body created by createBody but not yet committed; while non-null, advance, input and
         * drawing all return early.
         */
        private var pendingBody: CustomPanelAPI? = null
        /**
         * Host the pending body was created against, so cleanup unmounts from the right panel even
         * if bodyHost changed.
         */
        private var preparingBodyHost: CustomPanelAPI? = null
        /**
         * Signature of the last logged body failure, used to log a repeated failure only once.
         */
        private var bodyFailure: String? = null
        /**
         * Identity of the content now shown; null keeps the panel hidden even when activation is
         * active.
         */
        private var currentId: String? = null
        /**
         * Set by processInput and consumed on the next advance, so dismissal happens on the frame
         * loop, not inside event handling.
         */
        private var pendingDismiss = false
        /**
         * Compared with CtrlState each frame; a change dismisses and resets activation.
         */
        private var lifecycleRevision = CtrlState.lifecycleRevision
        // Alt press whose hover target is resolved on a following frame.
        private var pendingAcquireRevision: Long? = null
        /**
         * Remembers that a modal or picker was open, so dismissal runs once on entry and
         * activation is rebuilt once on exit.
         */
        private var pickerSuppressed = false
        /**
         * Set on any layer, tree or page failure and never cleared here; the page stays disabled
         * until the installation is closed.
         */
        private var layerFailed = false
        /**
         * Follow state for hover tracking in HOLD_ALT mode; cleared by dismiss and retireInput.
         */
        private var followedWeapon: WeaponAPI? = null
        private var followedShip: ShipAPI? = null
        private var followTargets = emptyList<Pair<UIComponentAPI, WeaponAPI>>()
        /**
         * NaN never equals any coordinate, so after a reset the first mouse comparison in
         * followHoveredWeapon always counts as a move.
         */
        private var followMouseX = Float.NaN
        private var followMouseY = Float.NaN

        // Cancels input on and unmounts every child of the body host, pending body first.
        internal fun releaseBody(host: CustomPanelAPI) {
            // A running build still owns pendingBody, so releasing bodies mid-build is refused.
            check(!preparingBody) { "hull_detail_body_preparing" }
            var failure: Throwable? = null
            val pending = pendingBody
            // The pending body goes first and is filtered from the host's children, so it is never
            // handled twice.
            val children = listOfNotNull(pending) + host.childrenCopy.filter { it !== pending }
            // Both actions run for every child even after a failure; the first error is kept and
            // later ones are suppressed onto it, and the identity test avoids suppressing a
            // throwable onto itself, which Java forbids.
            children.forEach { child ->
                listOf<() -> Unit>(
                    { NativePanelTree.cancelInputs(child) },
                    { NativePanelTree.unmount(host, child) }
                ).forEach { action ->
                    runCatching { action() }.exceptionOrNull()?.let {
                        val current = failure
                        if (current == null) {
                            failure = it
                        } else if (current !== it) {
                            current.addSuppressed(it)
                        }
                    }
                }
            }
            // State is cleared only when every release succeeded; on failure page and pendingBody
            // stay set, which keeps advance returning early.
            failure?.let { throw it }
            page = null
            pendingBody = null
            preparingBodyHost = null
        }

        /**
         * Checked between mount steps: it fails once the plugin is retired or failed, bodyHost was
         * replaced, or the host is no longer mounted under the shell.
         */
        private fun requireBodyOwner(host: CustomPanelAPI) {
            check(!cancelled && !layerFailed && bodyHost === host && NativePanelTree.isMountedUnder(panel, host)) {
                "hull_detail_body_preparation_retired"
            }
        }

        /**
         * Rolls back a failed build: cancels and unmounts the candidate from the host it was built
         * for, and clears page if the candidate had already been committed as the page.
         */
        private fun releasePendingBody() {
            val candidate = pendingBody ?: return
            NativePanelTree.cancelInputs(candidate)
            NativePanelTree.unmount(checkNotNull(preparingBodyHost), candidate)
            if (page === candidate) page = null
            pendingBody = null
        }

        /**
         * Runs one body build under guard: ownership is checked before and after the build, a
         * failed build is rolled back, and the error is rethrown so callers such as advance see a
         * failed rebuild.
         */
        private fun prepareBody(build: () -> Unit) {
            check(!preparingBody && pendingBody == null) { "hull_detail_body_cleanup_pending" }
            // Makes sure the page tree and bodyHost exist before building.
            preparePageTree()
            val host = checkNotNull(bodyHost)
            requireBodyOwner(host)
            preparingBodyHost = host
            preparingBody = true
            var failure: Throwable? = null
            try {
                // On success the candidate was committed by replacePage, so pendingBody is cleared
                // rather than released.
                build()
                requireBodyOwner(host)
                pendingBody = null
                preparingBodyHost = null
                bodyFailure = null
            } catch (error: Throwable) {
                failure = error
                // A cleanup error is suppressed onto the build error so the build error stays
                // primary.
                runCatching { releasePendingBody() }.exceptionOrNull()?.let {
                    if (it !== error) error.addSuppressed(it)
                }
                // With diagnostics off nothing is remembered, so turning them on later logs the
                // next failure.
                if (!RefitSettings.dumpUiDiagnostics) {
                    bodyFailure = null
                } else {
                    // For example an IllegalStateException thrown with no pending body while
                    // neither retired nor failed gives
                    // "java.lang.IllegalStateException:false:false:false"; the same failure on
                    // every activation is logged only the first time.
                    val signature = "${error.javaClass.name}:${pendingBody != null}:$cancelled:$layerFailed"
                    if (bodyFailure != signature) {
                        bodyFailure = signature
                        RFDebugLog.diagnostic("alt_details", "hull", RFDebugLog.lifecycle(tab, "hull"),
                            "body", "prepare", "failure", "body_prepare_failed",
                            mapOf("errorType" to error.javaClass.name,
                                "preparing" to preparingBody,
                                "cleanupPending" to (pendingBody != null),
                                "retryBoundary" to
                                    if (!cancelled && !layerFailed && pendingBody == null) "NEXT_ACTIVATION" else "CLOSE"))
                    }
                }
            } finally {
                // Cleared in finally so the entry check does not lock out later builds after a
                // failure.
                preparingBody = false
            }
            // releaseBody refuses to run while preparingBody is set, so a retirement that arrived
            // during the build is completed here with the flag cleared; its errors join the build
            // failure.
            if (cancelled) {
                runCatching { cancelInput() }.exceptionOrNull()?.let {
                    val current = failure
                    if (current == null) {
                        failure = it
                    } else if (current !== it) {
                        current.addSuppressed(it)
                    }
                }
            }
            failure?.let { throw it }
        }

        /**
         * The candidate is stored as pendingBody before the ownership check, so if the check
         * throws, prepareBody's rollback can still release it.
         */
        private fun createBody(plugin: CustomUIPanelPlugin? = null): CustomPanelAPI {
            val host = checkNotNull(preparingBodyHost)
            val candidate = Global.getSettings().createCustom(host.width, host.height, plugin)
            pendingBody = candidate
            requireBodyOwner(host)
            return candidate
        }

        /**
         * The tree must exist first, because syncMode fills closeHost with the close control in
         * TOGGLE_ALT mode.
         */
        fun installControls() {
            preparePageTree()
            syncMode()
        }

        /**
         * Idempotent once a tree handle exists, including a cleanup handle left by a failed mount.
         */
        private fun preparePageTree() {
            if (pageTree != null) return
            check(!cancelled && !layerFailed) {
                "hull_detail_page_retired"
            }
            val settings = Global.getSettings()
            val geometry = DetailPageLayout.compile(
                width,
                height,
                ResponsiveMetrics.forScreen(settings.screenWidth, settings.screenHeight)
            )
            // While true, a release of the page-tree entry clears the hosts but leaves closing
            // pageTree to this method's failure path.
            var preparing = true
            // Registered before mounting, so a teardown during or after a partial mount still
            // releases the body and hosts.
            resources.own(
                "page-tree",
                { page?.let { NativePanelTree.cancelInputs(it) } },
                {
                    bodyHost?.let { releaseBody(it) }
                    bodyHost = null
                    closeHost = null
                    if (!preparing) {
                        pageTree?.close()
                        pageTree = null
                    }
                }
            )
            // Each port records the host panel the mounted tree provides for it.
            val bindings = listOf("hull-detail-body", "hull-detail-close").associateWith { key ->
                HullDetailExternalContent(key, this)
            }
            // The tree treats content as active only while this plugin is neither retired nor
            // failed; this page defines no actions, so any action request is an error.
            val owner = object : UiTreeOwner {
                override fun isContentActive(): Boolean =
                    !cancelled && !layerFailed

                override fun action(value: UiTreeAction): Nothing =
                    error("hull_detail_page_has_no_business_actions")
            }
            try {
                // A mount failure carries a cleanup handle, kept in pageTree so the release lambda
                // can close the partly mounted tree.
                pageTree = try {
                    UiTreeHandle(
                        MountedUiTree.prepareGeometry(
                            panel,
                            geometry.budget,
                            geometry,
                            owner,
                            UiTreeDriveMode.NATIVE,
                            UiTreeBindings(bindings),
                            null
                        )
                    )
                } catch (failure: UiTreeMountException) {
                    pageTree = failure.cleanup
                    throw failure
                }
            } catch (failure: Throwable) {
                // After this the check at the top refuses every later call, so the page is retried
                // only through close.
                layerFailed = true
                if (RefitSettings.dumpUiDiagnostics) {
                    RFDebugLog.diagnostic("alt_details", "hull", RFDebugLog.lifecycle(tab, "hull"),
                        "page", "prepare", "failure", "page_tree_prepare_failed",
                        mapOf("pendingCleanup" to (pageTree?.let { !it.isClosed } ?: false),
                            "retryBoundary" to "CLOSE"))
                }
                throw failure
            } finally {
                preparing = false
            }
            // A retirement during mounting means the new tree must not be used: teardown runs and
            // the call fails.
            if (cancelled) {
                cancelInput()
                error("hull_detail_page_returned_after_retirement")
            }
        }

        /**
         * Moves a freshly prepared tree to ACTIVE; a tree already ACTIVE passes, any other state
         * fails. Called by attach and again after every page replacement.
         */
        fun publishPageTree() {
            val openedPageTree = checkNotNull(pageTree)
            if (openedPageTree.state() == UiTreeState.PREPARING) {
                check(openedPageTree.publishPrepared()) { "hull_detail_page_publish_refused" }
                if (RefitSettings.dumpUiDiagnostics) {
                    RFDebugLog.diagnostic("alt_details", "hull", RFDebugLog.lifecycle(tab, "hull"),
                        "page", "publish", "success", "page_tree_published",
                        mapOf("rootIdentity" to openedPageTree.identity(),
                            "ports" to listOf("hull-detail-body", "hull-detail-close"),
                            "driveMode" to "NATIVE", "bodyWidth" to bodyHost?.width,
                            "bodyHeight" to bodyHost?.height))
                }
            } else {
                check(openedPageTree.state() == UiTreeState.ACTIVE) { "hull_detail_page_not_active" }
            }
        }

        override fun advance(amount: Float) {
            // Nothing runs while a body is being built or an uncommitted candidate remains.
            if (cancelled || preparingBody || pendingBody != null) return
            if (layerFailed) return
            // Mode changes apply before anything is polled under the old mode.
            syncMode()
            if (mode == DetailActivationMode.DISABLED) return
            // While a modal or picker is open the detail stays dismissed; dismiss runs only on the
            // frame the block begins.
            if (DetailInputOwnership.blockedByModal(tab) || PickerIntegration.hasOpenPicker()) {
                if (!pickerSuppressed) {
                    pickerSuppressed = true
                    dismiss()
                }
                return
            }
            // On the first frame after the block ends, a fresh DetailActivation discards state
            // gathered before suppression.
            if (pickerSuppressed) {
                pickerSuppressed = false
                activation = DetailActivation(mode)
            }
            if (lifecycleRevision != CtrlState.lifecycleRevision) {
                lifecycleRevision = CtrlState.lifecycleRevision
                dismiss()
                activation = DetailActivation(mode)
            }
            // The close control is a checkable button: its checked state is read as a click and
            // reset so it fires once.
            val closeClicked = close?.button?.isChecked == true
            if (pendingDismiss || closeClicked) {
                pendingDismiss = false
                close?.button?.isChecked = false
                dismiss()
            }
            val update = activation.poll(CtrlState.altHeld, CtrlState.altPressRevision)
            if (update.dismiss) {
                pendingAcquireRevision = null
                dismiss()
            }
            // A press records its revision and the hover target is resolved on a later frame where
            // acquireTarget is false; for example a press at revision 7 stores 7, and the next
            // frame asks hullMayResolve with 7 and the current Alt state.
            if (update.acquireTarget) {
                pendingAcquireRevision = CtrlState.altPressRevision
            } else {
                val captured = pendingAcquireRevision
                if (captured != null) {
                    pendingAcquireRevision = null
                    if (!DetailTargetOwnership.hullMayResolve(
                            mode,
                            CtrlState.altHeld,
                            captured
                        )
                    ) {
                        dismiss()
                    } else {
                        // Priority is the hovered weapon, then a hovered wing, then the hull when
                        // the mouse is over the display; anything else, or a failed rebuild,
                        // dismisses.
                        val ship = NativeEquipmentContext.refitShip(refitPanel)
                        val weapon = ship?.let {
                            NativeEquipmentContext.hoveredRefitWeapon(
                                target,
                                it,
                                CtrlState.mouseX,
                                CtrlState.mouseY
                            )
                        }
                        val wing = ship?.let {
                            NativeEquipmentContext.hoveredRefitWing(
                                refitPanel,
                                it,
                                CtrlState.mouseX,
                                CtrlState.mouseY
                            )
                        }
                        val shown = when {
                            weapon != null -> runCatching {
                                rebuildWeapon(weapon)
                                followedWeapon = weapon
                                followedShip = ship
                                // Follow targets are gathered only when hover following applies,
                                // and the mouse position is saved so following waits for an actual
                                // move.
                                if (
                                    RefitSettings.slotDetailFollowHover &&
                                    mode == DetailActivationMode.HOLD_ALT
                                ) {
                                    followTargets = NativeEquipmentContext.refitWeaponTargets(
                                        target,
                                        requireNotNull(ship)
                                    )
                                }
                                followMouseX = CtrlState.mouseX
                                followMouseY = CtrlState.mouseY
                            }.isSuccess
                            wing != null -> runCatching { rebuildWing(wing, ship) }.isSuccess
                            ship != null && target.contains(CtrlState.mouseX, CtrlState.mouseY) ->
                                runCatching { rebuild(ship) }.isSuccess
                            else -> false
                        }
                        if (shown) {
                            activation.shown()
                        } else {
                            dismiss()
                        }
                    }
                }
            }
            followHoveredWeapon()
            // Hiding uses opacity, so the page stays mounted between activations.
            val visible = activation.active && currentId != null
            panel.opacity = if (visible) 1f else 0f
            // The close control is visible only in TOGGLE_ALT mode, where the detail stays open
            // after Alt is released.
            close?.surface?.opacity =
                if (visible && mode == DetailActivationMode.TOGGLE_ALT) 1f else 0f
            DetailInputOwnership.setVisible(this, visible)
            // The shell is raised above the workspace layers on every visible frame; a failure
            // disables the page for the rest of the installation.
            if (visible) {
                runCatching {
                    NativeLayerOrder.orderAbovePersistentSiblings(panel, workspaceLayers)
                }.onFailure { failure ->
                    layerFailed = true
                    dismiss()
                    panel.opacity = 0f
                    close?.surface?.opacity = 0f
                    DetailInputOwnership.setVisible(this, false)
                    RFDebugLog.error("Hull inspector disabled after a layer failure", failure)
                }
            }
        }

        override fun processInput(events: List<InputEventAPI>) {
            if (cancelled || preparingBody || pendingBody != null) return
            // Escape only requests dismissal; the actual dismiss runs in the next advance.
            if (DetailInputOwnership.consumeEscape(events, activation.active)) {
                pendingDismiss = true
                return
            }
            // In TOGGLE_ALT mode any unconsumed mouse press outside the shell closes the open
            // detail on the next frame.
            if (
                mode == DetailActivationMode.TOGGLE_ALT &&
                activation.active &&
                events.any { event ->
                    !event.isConsumed &&
                        event.isMouseDownEvent &&
                        !panel.contains(event.x, event.y)
                }
            ) {
                pendingDismiss = true
            }
        }

        /**
         * Hides and resets all target state but keeps the page mounted; only its inputs are
         * cancelled, and it is replaced on the next rebuild.
         */
        internal fun dismiss() {
            activation.dismiss()
            pendingAcquireRevision = null
            currentId = null
            followedWeapon = null
            followedShip = null
            followTargets = emptyList()
            followMouseX = Float.NaN
            followMouseY = Float.NaN
            panel.opacity = 0f
            DetailInputOwnership.setVisible(this, false)
            page?.let { NativePanelTree.cancelInputs(it) }
        }

        private fun followHoveredWeapon() {
            // Following applies only in HOLD_ALT mode with the setting on, Alt still held, an
            // active detail and a weapon already shown.
            if (
                !RefitSettings.slotDetailFollowHover ||
                mode != DetailActivationMode.HOLD_ALT ||
                !activation.active ||
                !CtrlState.altHeld ||
                followedWeapon == null
            ) {
                return
            }
            val x = CtrlState.mouseX
            val y = CtrlState.mouseY
            // An unchanged mouse position skips the whole lookup.
            if (x == followMouseX && y == followMouseY) return
            followMouseX = x
            followMouseY = y
            // Positions over the detail panel itself or outside the ship display never retarget.
            if (panel.contains(x, y) || !target.contains(x, y)) return
            val failure = runCatching {
                val ship = followedShip
                val hovered = ship?.let {
                    NativeEquipmentContext.hoveredRefitWeapon(
                        target,
                        it,
                        x,
                        y,
                        followTargets,
                        false,
                        true
                    )
                }
                // The refit ship being swapped since the weapon was shown dismisses the detail;
                // otherwise a hovered weapon is shown only if it belongs to the followed ship by
                // identity.
                if (hovered != null && slotDetailTargetChanged(followedWeapon, hovered)) {
                    if (NativeEquipmentContext.refitShip(refitPanel) !== ship) {
                        dismiss()
                    } else if (ship?.allWeapons?.any { it === hovered } == true) {
                        val previousSlot = followedWeapon?.slot?.id
                        rebuildWeapon(hovered)
                        followedWeapon = hovered
                        if (RefitSettings.dumpUiDiagnostics) {
                            RFDebugLog.event("alt_details", "slot_hover_changed",
                                mapOf("previousSlot" to previousSlot, "slot" to hovered.slot.id,
                                    "weaponId" to hovered.spec.weaponId))
                        }
                    }
                }
            }.exceptionOrNull()
            // Any failure, including a rebuild error, dismisses and logs, and tracking resumes at
            // the next activation.
            if (failure != null) {
                dismiss()
                RFDebugLog.error("Slot detail hover update failed", failure)
            }
        }

        /**
         * First teardown phase: idempotent, stops all interaction and hides the shell, but leaves
         * the page tree to releaseResources; panel may still be uninitialized if teardown runs
         * during attach.
         */
        fun retireInput() {
            if (cancelled) return
            cancelled = true
            activation.dismiss()
            pendingAcquireRevision = null
            pendingDismiss = false
            currentId = null
            followedWeapon = null
            followedShip = null
            followTargets = emptyList()
            followMouseX = Float.NaN
            followMouseY = Float.NaN
            DetailInputOwnership.setVisible(this, false)
            if (::panel.isInitialized) panel.opacity = 0f
        }

        /**
         * The close control reference is dropped only when the scope fully closed, so a partial
         * failure keeps it for a later close.
         */
        fun releaseResources() {
            resources.close()
            if (resources.isClosed) {
                close = null
            }
        }

        /**
         * Teardown started from the input side: a registered installation goes through
         * HullDetailInspector.close so the map entry is also removed, an unregistered scope is
         * closed directly, and without any installation both local phases run here.
         */
        override fun cancelInput() {
            val scope = installation
            if (scope != null) {
                if (HullDetailInspector.installed[tab] === scope) {
                    HullDetailInspector.close(tab)
                } else {
                    scope.close()
                }
            } else {
                // Both phases are attempted even if the first throws; the first error is rethrown
                // with later ones suppressed.
                var failure: Throwable? = null
                try {
                    retireInput()
                } catch (error: Throwable) {
                    failure = error
                }
                try {
                    releaseResources()
                } catch (error: Throwable) {
                    val current = failure
                    if (current == null) {
                        failure = error
                    } else if (current !== error) {
                        current.addSuppressed(error)
                    }
                }
                failure?.let { throw it }
            }
        }

        private fun syncMode() {
            val configured = RefitSettings.weaponDetailMode
            // Returns early when the mode is unchanged and, in TOGGLE_ALT mode, the close control
            // already exists.
            if (configured == mode && (configured != DetailActivationMode.TOGGLE_ALT || close != null)) return
            if (configured != mode) {
                dismiss()
                mode = configured
                activation = DetailActivation(configured)
            }
            // The close control is built lazily the first time TOGGLE_ALT is seen and kept
            // afterwards; it needs the page tree's closeHost.
            if (configured == DetailActivationMode.TOGGLE_ALT && close == null) {
                val settings = Global.getSettings()
                val metrics = ResponsiveMetrics.forScreen(settings.screenWidth, settings.screenHeight)
                preparePageTree()
                close = DetailCloseControlFactory.fill(checkNotNull(closeHost), metrics.controlWidth)
            }
            // Always hidden here; advance shows it only on visible TOGGLE_ALT frames.
            close?.surface?.opacity = 0f
        }

        override fun renderBelow(alphaMult: Float) {
            // Drawn only while a committed page is actually shown.
            if (cancelled || preparingBody || pendingBody != null || !activation.active || currentId == null) return
            // All GL attributes are saved and restored in finally, so texture and blend changes
            // here do not leak into later rendering.
            GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS)
            try {
                GL11.glDisable(GL11.GL_TEXTURE_2D)
                GL11.glEnable(GL11.GL_BLEND)
                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
                val surface = UiPalette.detailSurface()
                // Palette channels run 0 to 255 and GL expects 0 to 1, so a channel of 51 becomes
                // 0.2; the alpha keeps the background slightly translucent.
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

        /**
         * Builds the hull page into a new candidate, renders the extracted snapshot, swaps it in
         * and records its identity.
         */
        private fun rebuild(ship: ShipAPI) {
            prepareBody {
                val host = checkNotNull(bodyHost)
                val replacement = createBody()
                val contentWidth = NativeControls.detailScrollContent(
                    replacement,
                    host.width,
                    host.height
                )
                val snapshot = HullDetailExtractor.extract(ship)
                if (RefitSettings.dumpUiDiagnostics) {
                    RFDebugLog.event("alt_details", "theme_applied",
                        linkedMapOf("panel" to "hull") + UiPalette.detailDiagnosticFields())
                }
                HullDetailView.render(contentWidth.element, snapshot, contentWidth.contentWidth)
                if (RefitSettings.dumpUiDiagnostics) {
                    val system = snapshot.system
                    RFDebugLog.event("alt_details", "ship_system_table",
                        mapOf("panel" to "hull", "systemId" to system?.id,
                            "present" to (snapshot.system != null),
                            "specAvailable" to system?.specAvailable,
                            "rows" to system?.values?.size,
                            "contentStyle" to "native_system_tooltip_roles",
                            "titleColor" to UiPalette.tooltipTitle().rgb,
                            "highlightColor" to UiPalette.tooltipHighlight().rgb,
                            "descriptionHighlights" to
                                system?.descriptionHighlights?.size,
                            "unknownValues" to system?.values?.count { row ->
                                row.base == null || row.current == null
                            },
                            "componentRows" to system?.fluxComponents?.count { component ->
                                component.value == null || component.value!! > 0f
                            }))
                }
                NativeControls.attach(replacement, contentWidth)
                replacePage(replacement)
                // Falls back to the title when the snapshot id is blank.
                currentId = snapshot.id.ifBlank { snapshot.title }
            }
        }

        /**
         * The title button's callback only sets a flag; the target test opens on the body plugin's
         * next advance, and only if contentQualified confirms this body is still the shown,
         * qualified page.
         */
        private fun rebuildWeapon(weapon: WeaponAPI) {
            prepareBody {
                val host = checkNotNull(bodyHost)
                var requested = false
                var button: ButtonAPI? = null
                var candidate: CustomPanelAPI? = null
                val slotId = weapon.slot.id
                val weaponId = weapon.spec.weaponId
                val action = "single-target-test"

                // Starts the target test only while this body is still the qualified detail content.
                class InstalledWeaponBodyInput : BaseCustomUIPanelPlugin() {
                    fun request(source: Any) {
                        if (source == action) requested = true
                    }

                    override fun advance(amount: Float) {
                        if (!requested) return
                        requested = false
                        val body = candidate ?: return
                        // Captured candidate and weaponId let the body check that it is itself the
                        // current page for the same weapon.
                        if (!contentQualified(body, weaponId) || button?.isEnabled != true) return
                        TargetTestRefit.openInstalled(tab, slotId, weaponId)
                    }
                }

                val pagePlugin = InstalledWeaponBodyInput()
                val replacement = createBody(pagePlugin).also { candidate = it }
                val contentWidth = NativeControls.detailScrollContent(
                    replacement,
                    host.width,
                    host.height
                )
                val snapshot = WeaponDetailExtractor.extract(weapon.spec, weapon)
                // Availability is read once at build time; the button's enabled state is checked
                // again before opening.
                button = NativeControls.detailTitleAction(
                    contentWidth.element,
                    snapshot.title,
                    contentWidth.contentWidth,
                    I18n.text("targetTest.refit.singleEntry"),
                    action,
                    TargetTestRefit.installedAvailable(tab, slotId, weaponId),
                    pagePlugin::request
                )
                WeaponDetailView.render(
                    contentWidth.element,
                    snapshot,
                    contentWidth.contentWidth,
                    includeTitle = false
                )
                NativeControls.attach(replacement, contentWidth)
                replacePage(replacement)
                // contentQualified compares against this id, so a later page for another weapon
                // disables the old body's request.
                currentId = snapshot.weaponId
                if (RefitSettings.dumpUiDiagnostics) {
                    val propertyGroups = WeaponDetailComparison.installedGroups(snapshot)
                    RFDebugLog.event("alt_details", "installed_weapon_table",
                        mapOf("weaponId" to snapshot.weaponId,
                            "installedPropertyLayout" to "semantic_grouped_tables",
                            "inputOwner" to "current-detail-body",
                            "slotId" to slotId,
                            "tables" to propertyGroups.size,
                            "annotationLayout" to "shared_columns_compact_classification",
                            "rows" to WeaponDetailComparison.installedRows(snapshot).size,
                            "projectileBehaviorRows" to snapshot.sections
                                .filter { it.titleKey == "details.projectile" }
                                .sumOf { it.rows.size }))
                }
            }
        }

        /**
         * A blank wing id leaves currentId null, so the panel stays hidden even though advance
         * calls activation.shown().
         */
        private fun rebuildWing(spec: FighterWingSpecAPI, carrier: ShipAPI?) {
            prepareBody {
                val host = checkNotNull(bodyHost)
                val replacement = createBody()
                val contentWidth = NativeControls.detailScrollContent(
                    replacement,
                    host.width,
                    host.height
                )
                val snapshot = WingDetailExtractor.extract(spec, carrier)
                WingDetailView.render(contentWidth.element, snapshot, contentWidth.contentWidth)
                NativeControls.attach(replacement, contentWidth)
                replacePage(replacement)
                currentId = snapshot.wingId.ifBlank { null }
            }
        }

        /**
         * True only while nothing is retired, failed, suppressed or pending, the mode and
         * lifecycle are unchanged, the given weapon is the one shown, and the content is the
         * committed page mounted directly under a body host inside the shell.
         */
        internal fun contentQualified(
            content: CustomPanelAPI,
            weaponId: String
        ): Boolean {
            return !cancelled && !preparingBody &&
                pendingBody == null && !layerFailed && !pendingDismiss &&
                !pickerSuppressed && mode != DetailActivationMode.DISABLED &&
                RefitSettings.weaponDetailMode == mode &&
                lifecycleRevision == CtrlState.lifecycleRevision && activation.active &&
                currentId == weaponId && !PickerIntegration.hasOpenPicker() &&
                !DetailInputOwnership.blockedByModal(tab) && bodyQualified() &&
                page === content &&
                bodyHost?.let {
                    NativePanelTree.isMountedUnder(panel, it) &&
                        NativePanelTree.isDirectChild(it, content)
                } == true
        }

        /**
         * Swaps the body page: cancels and unmounts the old page, mounts the replacement at the
         * host origin, then republishes; the ownership check after each step stops the swap if the
         * plugin was retired meanwhile.
         */
        private fun replacePage(replacement: CustomPanelAPI) {
            val host = checkNotNull(bodyHost)
            try {
                val old = page
                if (old != null) {
                    NativePanelTree.cancelInputs(old)
                    requireBodyOwner(host)
                    NativePanelTree.unmount(host, old)
                    requireBodyOwner(host)
                }
                // Cleared before mounting, so a failed mount never leaves page pointing at the
                // removed panel.
                page = null
                NativePanelTree.mountOnce(host, replacement)
                requireBodyOwner(host)
                replacement.position.inTL(0f, 0f)
                requireBodyOwner(host)
                check(NativePanelTree.isDirectChild(host, replacement)) {
                    "hull_detail_body_mount_unresolved"
                }
                page = replacement
                publishPageTree()
            } catch (failure: Throwable) {
                // Any failure disables the page until close and is rethrown so prepareBody rolls
                // back the candidate.
                layerFailed = true
                dismiss()
                close?.surface?.opacity = 0f
                RFDebugLog.error("Hull inspector disabled after a page replacement failure", failure)
                RFDebugLog.event("alt_details", "page_replace_failed",
                    mapOf("panel" to "hull", "reason" to failure.javaClass.simpleName,
                        "cleanupFailures" to failure.suppressed.size,
                        "retryBoundary" to "CLOSE"))
                throw failure
            }
        }
    }
}

/** True when both weapons are known and the hovered one is a different instance from the current one. */
fun slotDetailTargetChanged(
    current: WeaponAPI?,
    hovered: WeaponAPI?,
): Boolean = current != null && hovered != null && current !== hovered
