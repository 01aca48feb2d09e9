/*
 * Positions a popup panel beside an anchor inside a host and reconciles layer order under a scope
 * host, with every mutation routed through guarded. guarded checks a chain of tree-membership
 * invariants before and after each action. The first failure hides the layer root, cancels its
 * inputs, is logged, and is then rethrown by every later call. After one fully successful run, a
 * scope that is no longer mounted makes later calls return without acting instead of failing.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.geometry.LayoutRect
import calvavo.ui.input.UiSurfacePart

/** Places a mounted popup next to its anchor and keeps its layer order within the scope host. */
internal class NativePopupPresentation(
    private val anchor: UIComponentAPI,
    private val popup: CustomPanelAPI,
    private val host: UIPanelAPI,
    private val gap: Float,
    private val surfaceRoot: CustomPanelAPI = popup,
    private val scopeHost: UIPanelAPI = host,
    private val plannedBounds: (() -> LayoutRect)? = null
) {
    /** The first scope or order failure; once set, every later mutation rethrows it. */
    private var failure: Throwable? = null
    /**
     * Set only after a guarded action and both scope checks complete, so an unmounted scope is
     * refused on first use but quietly skipped afterwards.
     */
    private var scopeValidated = false

    /** True once a failure has retired this presentation. */
    internal val hasPresentationFailure: Boolean
        get() = failure != null

    /**
     * Mirrors the first five checks of requireScope but returns false instead of throwing, and
     * does not look at the plugin.
     */
    private fun mountedScope(): Boolean =
        NativePanelTree.isDirectChild(scopeHost, surfaceRoot) &&
            NativePanelTree.isDirectChild(host, popup) &&
            NativePanelTree.isMountedUnder(surfaceRoot, popup) &&
            (host === scopeHost || NativePanelTree.isMountedUnder(surfaceRoot, host)) &&
            NativePanelTree.isMountedUnder(scopeHost, anchor)

    /** Names the exact scope invariant that is violated. */
    private fun requireScope() {
        check(NativePanelTree.isDirectChild(scopeHost, surfaceRoot)) {
            "popup_layer_root_detached"
        }
        check(NativePanelTree.isDirectChild(host, popup)) { "popup_content_detached" }
        check(NativePanelTree.isMountedUnder(surfaceRoot, popup)) {
            "popup_content_outside_layer_root"
        }
        check(host === scopeHost || NativePanelTree.isMountedUnder(surfaceRoot, host)) {
            "popup_host_outside_layer_root"
        }
        check(NativePanelTree.isMountedUnder(scopeHost, anchor)) {
            "popup_anchor_outside_scope"
        }
        // The layer root must still carry its owning surface plugin.
        check(surfaceRoot.plugin is UiSurfacePart) { "popup_layer_owner_missing" }
    }

    /**
     * Runs a tree mutation between two scope checks. Once the scope has been validated, a
     * scope that is no longer mounted skips the mutation. On any failure the presentation is
     * retired: the layer root is hidden, its inputs are cancelled, and the error is rethrown.
     */
    private fun guarded(action: () -> Unit) {
        failure?.let { throw it }
        try {
            // An exception thrown by mountedScope itself is still caught below and retires the
            // presentation.
            if (scopeValidated && !mountedScope()) return
            requireScope()
            action()
            requireScope()
            scopeValidated = true
        } catch (error: Throwable) {
            failure = error
            // Cleanup errors are attached to the original error as suppressed exceptions, so the
            // first failure is the one rethrown.
            runCatching { surfaceRoot.opacity = 0f }.exceptionOrNull()?.let { secondary ->
                if (secondary !== error) error.addSuppressed(secondary)
            }
            runCatching { NativePanelTree.cancelInputs(surfaceRoot) }.exceptionOrNull()
                ?.let { secondary -> if (secondary !== error) error.addSuppressed(secondary) }
            if (RefitSettings.dumpUiDiagnostics) {
                runCatching {
                    RFDebugLog.event(
                        "picker_layer",
                        "scope_refused",
                        mapOf(
                            "host" to scopeHost.javaClass.name,
                            "root" to surfaceRoot.javaClass.name,
                            "scopeValidated" to scopeValidated,
                            "reason" to error.message,
                            "cleanupOwner" to "original-owner"
                        )
                    )
                }
            }
            // Logging is wrapped so that a logging error cannot replace the error being rethrown.
            runCatching {
                RFDebugLog.error(
                    "Popup retired after a scope/order failure; owner retains cleanup",
                    error
                )
            }
            throw error
        }
    }

    /**
     * The popup is placed before the order is reconciled, and both happen inside one pair of scope
     * checks.
     */
    fun updatePlacementAndOrder() = guarded {
        positionContent()
        NativeLayerOrder.reconcileSurfaceOrder(scopeHost)
    }

    /**
     * Uses the planned bounds when given; otherwise places the popup below its anchor, above it,
     * or clamped within the host. The horizontal anchor is clamped independently, so every
     * branch respects the host bounds.
     */
    private fun positionContent() {
        // Planned bounds are passed to inTL as they are, with no host clamping.
        plannedBounds?.invoke()?.let { bounds ->
            popup.position.inTL(bounds.x, bounds.y)
            return
        }
        val minLeft = host.left
        // When the popup is wider than the host, maxLeft falls back to minLeft, because coerceIn
        // throws on an empty range.
        val maxLeft = (host.right - popup.width).coerceAtLeast(minLeft)
        val popupLeft = anchor.left.coerceIn(minLeft, maxLeft)
        val belowTop = anchor.bottom - gap
        val aboveTop = anchor.top + gap + popup.height
        // Top exceeds bottom in these coordinates. With host left 0, right 400, bottom 0, top 300,
        // an anchor at left 350, bottom 100, top 120, a popup of 100 by 150 and a gap of 4: left
        // clamps to 300, below gives 96 - 150 < 0, and above gives 274 <= 300, so inTL(300, 26).
        val popupTop = when {
            belowTop - popup.height >= host.bottom -> belowTop
            aboveTop <= host.top -> aboveTop
            // When the popup is at least as tall as the host, the clamp range below would be
            // empty, so the popup is pinned to the host top.
            popup.height >= host.height -> host.top
            else -> belowTop.coerceIn(host.bottom + popup.height, host.top)
        }
        popup.position.inTL(popupLeft - host.left, host.top - popupTop)
    }

    /** Reconciles the layer order without moving the popup. */
    fun updateOrder() = guarded { NativeLayerOrder.reconcileSurfaceOrder(scopeHost) }
}
