/*
 * Holds a production order view's root panel, retained UI trees, source scopes and pending restore
 * steps so they can all be torn down together. Callers set or build the panel, register what must
 * outlive it, publish content, then call release, which may be called again until it reports
 * complete. While anything is still held, the surface remains registered as actions.retainedState.
 * Once fully released, it clears both content and that registration.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.ui.UiTreeHandle
import calvavo.game.ui.NativePanelTree
import calvavo.ui.controls.UiResourceScope
import calvavo.ui.input.DeferredUiActions

internal class ProductionOrderSurface<M>(
    initialPanel: CustomPanelAPI?,
    private val host: UIPanelAPI,
    private val actions: DeferredUiActions,
) {
    lateinit var panel: CustomPanelAPI
        private set
    /**
     * This is true only while the root factory runs. A release during that window cannot detach
     * the panel and records a "root" failure.
     */
    private var preparingRoot = false

    var content: M? = null
        private set
    var retiring = false
        private set
    private var released = false
    private var inputsClosed = false
    private var commandsClosed = false
    private var detached = false
    private var fixedTree: UiTreeHandle? = null
    private val sourceContents = mutableListOf<UiResourceScope>()
    private val restores = linkedMapOf<String, Restore>()
    private val expiredRestores = linkedSetOf<String>()
    private var lastFailure: List<String>? = null

    init {
        if (initialPanel != null) panel = initialPanel
        actions.retainedState = this
    }

    data class Release(
        val detached: Boolean,
        val complete: Boolean,
        val failures: Map<String, Throwable>,
        val report: Boolean,
        val expiredRestores: Set<String> = emptySet(),
    )

    fun prepareRoot(factory: () -> CustomPanelAPI): CustomPanelAPI {
        /**
         * A root can be built only once, never while retiring, and never when a panel was given to
         * the constructor.
         */
        check(!retiring && !preparingRoot && !::panel.isInitialized)
        preparingRoot = true
        try {
            panel = factory()
            inputsClosed = false
            detached = false
        } finally {
            preparingRoot = false
        }
        /**
         * The factory may trigger release itself. The panel is still assigned in that case, but
         * the caller gets an error instead of it.
         */
        if (retiring) error("production_root_retired")
        return panel
    }

    fun retainFixedTree(tree: UiTreeHandle) {
        check(fixedTree == null)
        fixedTree = tree
        released = false
        actions.retainedState = this
    }
    fun retainSourceContent(scope: UiResourceScope) {
        // Closed scopes are pruned first, so the identity check only rejects a scope that is still
        // open and already held.
        sourceContents.removeAll { it.isClosed }
        check(sourceContents.none { it === scope })
        sourceContents += scope
        released = false
        actions.retainedState = this
    }
    fun restoreOnRelease(step: String, current: () -> Boolean = { true }, action: () -> Unit) {
        // Each of the three named steps may be registered at most once, and never after retiring
        // begins.
        check(!retiring && step in setOf("viewport", "width", "presentation") && step !in restores)
        restores[step] = Restore(current, action)
    }

    fun publish(value: M) { check(!retiring); content = value; actions.retainedState = this }

    fun release(): Release {
        // Repeated calls after a full release return complete with nothing to report.
        if (released) return Release(true, true, emptyMap(), false)
        retiring = true
        val failures = linkedMapOf<String, Throwable>()
        fun attempt(step: String, action: () -> Unit): Boolean = runCatching(action)
            .onFailure { failures[step] = it }.isSuccess

        if (::panel.isInitialized && !detached) attempt("visibility") {
            panel.opacity = 0f
            check(panel.opacity == 0f) { "retiring_surface_still_visible" }
        }
        // Steps run in this fixed order. When current() is false, the action is skipped and the
        // step is marked expired. A step is dropped only if it did not throw, so failed steps are
        // retried on the next release.
        listOf("viewport", "width", "presentation").forEach { step ->
            restores[step]?.let { restore ->
                if (attempt(step) { if (restore.current()) restore.action() else expiredRestores += step }) {
                    restores.remove(step)
                }
            }
        }
        fixedTree?.let { tree ->
            if (attempt("fixedTree") { tree.close() }) fixedTree = null
        }
        attempt("sourceContent") {
            var first: Throwable? = null
            // Scopes close in registration order, so the page closes while the content mounted in
            // its ports is still open. The first error is rethrown, and later distinct errors are
            // attached to it as suppressed.
            for (scope in sourceContents) {
                try {
                    scope.close()
                } catch (error: Throwable) {
                    val current = first
                    if (current == null) first = error else if (current !== error) current.addSuppressed(error)
                }
            }
            // Only closed scopes are removed, so ones that failed to close are retried later.
            sourceContents.removeAll { it.isClosed }
            first?.let { throw it }
        }
        // Without a panel, inputs count as closed unless the root is still being built.
        if (!inputsClosed) inputsClosed = if (!::panel.isInitialized) !preparingRoot
            else attempt("inputs") { NativePanelTree.cancelInputs(panel) }
        if (!commandsClosed) commandsClosed = attempt("commands") { actions.cancelInput() }
        if (!detached) detached = if (!::panel.isInitialized) !preparingRoot
            else attempt("panel") { NativePanelTree.unmount(host, panel) }
        if (preparingRoot) failures["root"] = IllegalStateException("production_root_pending")
        // Once the panel is unmounted, a failure to hide it no longer matters.
        if (detached) failures.remove("visibility")
        released = !preparingRoot && detached && inputsClosed && commandsClosed && restores.isEmpty() &&
            fixedTree == null && sourceContents.isEmpty()
        if (released) {
            content = null
            actions.retainedState = null
        } else {
            actions.retainedState = this
        }
        // Only report when the set of failures differs from the previous release attempt.
        val signature = failures.map { "${it.key}:${it.value::class.java.name}:${it.value.message}" } +
            expiredRestores.map { "expired:$it" }
        // If two attempts both fail only at "commands" with the same exception class and message,
        // the second returns report = false.
        val report = signature.isNotEmpty() && signature != lastFailure
        lastFailure = signature
        return Release(detached, released, failures, report, expiredRestores.toSet())
    }

    private data class Restore(val current: () -> Boolean, val action: () -> Unit)
}
