/*
 * Hides a group of UI components by setting their opacity to zero, then puts their saved opacities
 * back later. An instance starts from a list of root components. On the first hide it walks the
 * tree under those roots to gather every node. While the group is hidden, refreshRoots swaps in a
 * new tree: nodes seen before keep their first saved opacity, new nodes are zeroed, and nodes that
 * dropped out are restored. After close, setHidden does nothing and refreshRoots throws.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.UIComponentAPI
import calvavo.diagnostics.ui.UiPerformance
import java.util.IdentityHashMap

internal class NativePresentationOwner private constructor(
    private val roots: MutableList<UIComponentAPI>
) {
    private val nodes = mutableListOf<UIComponentAPI>()
    /**
     * Opacity saved for each node, matched to nodes by index.
     */
    private var saved = FloatArray(0)
    private var hidden = false
    private var closed = false
    private var prepared = false

    val nodeCount: Int
        get() = nodes.size

    internal val isClosed: Boolean
        get() = closed

    private fun collect(source: List<UIComponentAPI>): List<UIComponentAPI> {
        val gathered = mutableListOf<UIComponentAPI>()
        UiPerformance.measure(
            this,
            "picker",
            UiPerformance.Operation.SIDEBAR_PRESENTATION_PREPARE,
            { mapOf("visitedNodes" to gathered.size, "scanRoots" to source.size) }
        ) {
            // The predicate always returns false, so every visited node is added to gathered.
            val scan = NativePanelTree.findComponent(source) { node ->
                gathered += node
                false
            }
            check(scan.complete) {
                "sidebar_presentation_${scan.reason}:visited=${scan.visited}"
            }
        }
        return gathered
    }

    private fun prepareNodes() {
        // Roots are cleared after collection, so the tree is walked once until refreshRoots
        // supplies new roots.
        if (prepared) return
        nodes += collect(roots)
        saved = FloatArray(nodes.size)
        roots.clear()
        prepared = true
    }

    internal fun refreshRoots(nextRoots: List<UIComponentAPI>) {
        check(!closed) { "sidebar_presentation_closed" }
        // While visible, only the roots are swapped and collection waits for the next hide.
        if (!hidden) {
            roots.clear()
            roots += nextRoots
            nodes.clear()
            saved = FloatArray(0)
            prepared = false
            return
        }

        // While hidden: keep the original opacity of known nodes, hide the new ones
        // and restore the ones that are no longer part of the tree.
        val next = collect(nextRoots)
        val originals = IdentityHashMap<UIComponentAPI, Float>()
        // Known nodes keep their saved value and new nodes use their current opacity; e.g. A saved
        // at 0.8 and now shown at 0, plus new B at 1.0, gives A→0.8 and B→1.0.
        nodes.forEachIndexed { index, node -> originals[node] = saved[index] }
        next.forEach { node -> originals.putIfAbsent(node, node.opacity) }
        val current = IdentityHashMap<UIComponentAPI, Boolean>()
        next.forEach { current[it] = true }
        val union = nodes.toMutableList()
        val retained = IdentityHashMap<UIComponentAPI, Boolean>()
        nodes.forEach { retained[it] = true }
        next.forEach { node -> if (retained.put(node, true) == null) union += node }
        nodes.clear()
        nodes += union
        saved = FloatArray(nodes.size) { index -> originals.getValue(nodes[index]) }
        // Writes are skipped for nodes that are already at zero.
        next.forEach { node -> if (node.opacity != 0f) node.opacity = 0f }
        // Here nodes still holds the old nodes plus the new ones, so each node missing from the
        // new tree gets its original opacity back.
        nodes.filterNot { node -> node in current }.forEach { node -> node.opacity = originals.getValue(node) }
        nodes.clear()
        nodes += next
        saved = FloatArray(nodes.size) { index -> originals.getValue(nodes[index]) }
        roots.clear()
        prepared = true
    }

    fun setHidden(value: Boolean) {
        if (closed || hidden == value) return
        UiPerformance.measure(
            this,
            "picker",
            UiPerformance.Operation.SIDEBAR_VISIBILITY,
            { mapOf("visitedNodes" to nodes.size) }
        ) {
            if (value) {
                prepareNodes()
                nodes.forEachIndexed { index, node -> saved[index] = node.opacity }
                // hidden is set before zeroing so that the rollback call to setHidden(false) does
                // not return early.
                hidden = true
                try {
                    nodes.forEach { node -> node.opacity = 0f }
                } catch (error: Throwable) {
                    // A failure during rollback is attached to the first error.
                    runCatching { setHidden(false) }.exceptionOrNull()?.let(error::addSuppressed)
                    throw error
                }
            } else {
                // Every node is tried even if some throw; the first error is rethrown and hidden
                // stays true, so the restore can be retried.
                var failure: Throwable? = null
                nodes.forEachIndexed { index, node ->
                    try {
                        node.opacity = saved[index]
                    } catch (error: Throwable) {
                        failure?.addSuppressed(error) ?: run { failure = error }
                    }
                }
                failure?.let { throw it }
                hidden = false
            }
        }
    }

    fun close() {
        // If this restore throws, closed stays false.
        setHidden(false)
        nodes.clear()
        roots.clear()
        saved = FloatArray(0)
        closed = true
    }

    companion object {
        fun prepare(roots: List<UIComponentAPI>): NativePresentationOwner {
            // The list is copied because roots is cleared internally.
            return NativePresentationOwner(roots.toMutableList())
        }
    }
}
