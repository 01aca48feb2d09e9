/*
 * Reads and changes trees of game UI panels using only bounded walks. findComponent is a
 * breadth-first scan with node and depth budgets. componentSubtree reuses it to collect every
 * node, and cancelInputs builds on that. descendants is a recursive panel walk that can be pruned,
 * and the two parent-chain climbs stop after 24 steps. Every seen set compares by identity, so a
 * component reached twice or through a cycle is handled once. Mount and unmount re-read the host's
 * children afterwards and throw IllegalStateException unless the result is exactly as expected.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.ui.input.CancellableUiInput
import calvavo.ui.input.UiSurfacePart
import java.util.ArrayDeque
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Bounded ownership reads/writes over foreign UI panel objects.
 */
object NativePanelTree {
    /**
     * complete is true only when the queue empties with no match and no budget hit; reason then
     * stays null, otherwise it is "node_budget", "depth_budget" or "matched".
     */
    data class ScanResult(
        val found: UIComponentAPI?,
        val visited: Int,
        val roots: Int,
        val complete: Boolean,
        val reason: String? = null,
    )

    /**
     * Roots are queued at depth 0 and children at parent depth plus one, so nodes are visited
     * level by level.
     */
    fun findComponent(
        roots: List<UIComponentAPI>,
        maxNodes: Int = 65_536,
        maxDepth: Int = 24,
        descend: (UIComponentAPI) -> Boolean = { true },
        matches: (UIComponentAPI) -> Boolean,
    ): ScanResult {
        require(maxNodes > 0 && maxDepth >= 0)
        val visited = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())
        val pending = ArrayDeque<Pair<UIComponentAPI, Int>>()
        roots.forEach { pending.add(it to 0) }
        while (pending.isNotEmpty()) {
            val (node, depth) = pending.removeFirst()
            // The same component can be queued from several parents; later copies are dropped
            // here.
            if (node in visited) continue
            // Budgets are checked before the node is counted as visited.
            if (visited.size >= maxNodes) {
                return ScanResult(null, visited.size, roots.size, false, "node_budget")
            }
            // The queue is FIFO, so the first node deeper than maxDepth comes only after every
            // shallower node; hitting it ends the whole scan instead of skipping that node.
            if (depth > maxDepth) return ScanResult(null, visited.size, roots.size, false, "depth_budget")
            visited.add(node)
            // A match still reports complete as false, so callers needing the full tree must never
            // match.
            if (matches(node)) return ScanResult(node, visited.size, roots.size, false, "matched")
            // A node that descend rejects is still counted as visited, but its children are never
            // queued.
            if (!descend(node)) continue
            (node as? UIPanelAPI)?.getChildrenCopy()?.forEach { pending.add(it to depth + 1) }
        }
        return ScanResult(null, visited.size, roots.size, true)
    }

    // Cancels every input in the subtree; the first failure is rethrown with later ones suppressed.
    fun cancelInputs(root: UIComponentAPI) {
        var failure: Throwable? = null
        // If the subtree exceeds 50,000 nodes, componentSubtree throws before any input is
        // cancelled.
        componentSubtree(root, maxNodes = 50_000).forEach { node ->
            try {
                ((node as? CustomPanelAPI)?.plugin as? CancellableUiInput)?.cancelInput()
            } catch (error: Throwable) {
                // The identity check matters because addSuppressed throws when given the throwable
                // itself.
                failure = failure?.also { suppressed -> if (suppressed != error) suppressed.addSuppressed(error) } ?: error
            }
        }
        failure?.let { throw it }
    }

    fun isDirectChild(host: UIPanelAPI, component: UIComponentAPI): Boolean {
        // Both links must agree: the host lists the component and the component names the host as
        // its parent.
        return host.getChildrenCopy().any { it === component } &&
            component.getParent() === host
    }

    fun unmount(host: UIPanelAPI, component: UIComponentAPI) {
        if (host.getChildrenCopy().any { it === component }) host.removeComponent(component)
        check(host.getChildrenCopy().none { it === component }) { "component_detach_unresolved" }
    }

    // Disposal form of unmount: a component already gone is left as it is.
    fun remove(host: UIPanelAPI, component: UIComponentAPI) = unmount(host, component)

    fun contains(host: UIPanelAPI, component: UIComponentAPI): Boolean = isMountedUnder(host, component)

    fun mountOnce(host: UIPanelAPI, component: UIComponentAPI) {
        // Counting by identity makes the call idempotent: zero adds once, one leaves it, two or
        // more throws.
        val current = host.getChildrenCopy().count { it === component }
        check(current <= 1) { "duplicate_component_mount" }
        if (current == 0) host.addComponent(component)
        check(host.getChildrenCopy().count { it === component } == 1) { "component_mount_unresolved" }
    }

    fun componentSubtree(
        root: UIComponentAPI,
        maxDepth: Int = 24,
        maxNodes: Int = 600,
    ): List<UIComponentAPI> {
        val nodes = mutableListOf<UIComponentAPI>()
        // The matcher records each node and returns false, so the scan never stops on a match and
        // returns the root first, then nodes in breadth-first order.
        val result = findComponent(listOf(root), maxNodes = maxNodes, maxDepth = maxDepth) {
            nodes.add(it)
            false
        }
        // With the default 600 nodes, a larger tree throws instead of returning a partial list.
        check(result.complete) { "component_subtree_limit:${result.reason}:visited=${result.visited}" }
        return nodes
    }

    fun discoveryBoundary(panel: UIPanelAPI): Boolean {
        // The class-name test is exact; the fallback treats any panel with getItems(), addItem(x)
        // and getColumns() as a boundary.
        return panel.javaClass.name == "com.fs.starfarer.campaign.ui.UITable" ||
            (panel is CustomPanelAPI && panel.plugin is UiSurfacePart) ||
            (GameAccess.getMethodsMatching(panel, "getItems", 0).isNotEmpty() &&
                GameAccess.getMethodsMatching(panel, "addItem", 1).isNotEmpty() &&
                GameAccess.getMethodsMatching(panel, "getColumns", 0).isNotEmpty())
    }

    fun descendants(
        root: UIPanelAPI,
        maxDepth: Int,
        prune: (UIPanelAPI) -> Boolean = { false },
    ): List<UIPanelAPI> {
        val result = mutableListOf<UIPanelAPI>()
        val seen = Collections.newSetFromMap(IdentityHashMap<UIPanelAPI, Boolean>())
        fun visit(panel: UIPanelAPI, depth: Int) {
            if (depth > maxDepth || !seen.add(panel)) return
            result.add(panel)
            // A pruned panel is still in the result, but its children are not visited.
            if (prune(panel)) return
            panel.getChildrenCopy().filterIsInstance<UIPanelAPI>().forEach { visit(it, depth + 1) }
        }
        visit(root, 0)
        return result
    }

    // The panels under root for discovery, down to depth 16, not entering discovery boundaries.
    fun discoverUnder(root: UIPanelAPI): List<UIPanelAPI> = descendants(root, 16, ::discoveryBoundary)

    fun directChildContaining(host: UIPanelAPI, descendant: UIComponentAPI): UIComponentAPI? {
        var current: UIComponentAPI = descendant
        val seen = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())
        // Walks upward at most 24 steps; for descendant → A → host it returns A.
        repeat(24) {
            if (!seen.add(current)) return null
            val parent = runCatching { current.getParent() }.getOrNull() ?: return null
            if (parent === host) return current
            current = parent
        }
        return null
    }

    fun isMountedUnder(host: UIPanelAPI, descendant: UIComponentAPI): Boolean {
        var current: UIComponentAPI = descendant
        val seen = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())
        repeat(24) {
            if (current === host) return true
            if (!seen.add(current)) return false
            val parent = runCatching { current.getParent() }.getOrNull() ?: return false
            // A parent that does not list the current component, or that fails to answer, counts
            // as not mounted.
            if (runCatching { parent.getChildrenCopy().none { it === current } }.getOrDefault(true)) {
                return false
            }
            current = parent
        }
        return false
    }
}
