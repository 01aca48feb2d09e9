/*
 * Caches the chain of panels from a known root down to a target panel, so the target can be found
 * again without a new search. remember climbs parents to a root and records the chain plus each
 * level's filtered children. resolve then returns the cached panel only if the roots, parent links
 * and child lists still match by identity and the deadline has not passed.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.lang.ref.WeakReference
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.getChildrenCopy
import calvavo.game.ui.getParent

internal class ProductionOrderDiscoveryPath {
    private var roots: List<WeakReference<Any>> = emptyList()
    private var path: List<WeakReference<UIPanelAPI>> = emptyList()
    private var siblings: List<List<WeakReference<UIComponentAPI>>> = emptyList()
    /**
     * Set by remember to now plus 3_000_000_000 in the caller's time units; zero makes resolve
     * always fail.
     */
    private var deadline = 0L

    fun clear() {
        roots = emptyList()
        path = emptyList()
        siblings = emptyList()
        deadline = 0L
    }

    // Children of a panel, leaving out panels that mark a discovery boundary.
    private fun fixedChildren(panel: UIPanelAPI): List<UIComponentAPI> {
        val children = panel.getChildrenCopy()
        check(children.size <= 256) { "route_children_limit" }
        return children.filterNot { it is UIPanelAPI && NativePanelTree.discoveryBoundary(it) }
    }

    fun remember(currentRoots: List<Any>, panel: UIPanelAPI, now: Long): Boolean {
        // Cleared first, so any failed check below leaves nothing cached.
        clear()
        return runCatching {
            val chain = mutableListOf(panel)
            // Stops at the first ancestor that is one of currentRoots by identity; depth is capped
            // at 16 and a repeated parent aborts as a cycle.
            while (currentRoots.none { it === chain.last() }) {
                check(chain.size < 16)
                val parent = chain.last().getParent() ?: throw IllegalStateException("route_parent_missing")
                check(chain.none { it === parent })
                chain += parent
            }
            // Root first, so children[i] lists the children of ordered[i] and must hold
            // ordered[i+1].
            val ordered = chain.asReversed()
            val children = ordered.dropLast(1).map(::fixedChildren)
            // Each step of the path must be found exactly once among its parent's children.
            check(children.indices.all { index -> children[index].count { it === ordered[index + 1] } == 1 })
            roots = currentRoots.map(::WeakReference)
            path = ordered.map(::WeakReference)
            siblings = children.map { row -> row.map(::WeakReference) }
            deadline = now + 3_000_000_000L
        }.isSuccess
    }

    // The cached panel, kept only when the purchase probe saw the whole tree (CachedPanelResolver).
    fun cached(routeRoots: List<Any>, now: Long, probe: ProductionOrderIntegration.PurchaseProbe): UIPanelAPI? =
        CachedPanelResolver(routeRoots, now, probe)()

    fun resolve(currentRoots: List<Any>, now: Long): UIPanelAPI? = runCatching {
        if (now >= deadline || roots.size != currentRoots.size) return@runCatching null
        if (roots.indices.any { roots[it].get() !== currentRoots[it] }) return@runCatching null
        val nodes = path.map { it.get() ?: return@runCatching null }
        if (nodes.isEmpty()) return@runCatching null
        for (index in 0 until nodes.lastIndex) {
            if (nodes[index + 1].getParent() !== nodes[index]) return@runCatching null
            val children = fixedChildren(nodes[index])
            val saved = siblings[index]
            // Any added, removed or reordered child makes the whole lookup return null.
            if (saved.size != children.size || saved.indices.any { saved[it].get() !== children[it] }) return@runCatching null
        }
        nodes.last()
    }.getOrNull()
}
