/*
 * Decides whether a UI surface hangs from a root through single, identity-checked parent links,
 * and reserves that root for one caller at a time. Both walks climb through mountedLink, which
 * routes a proxy panel to its owner's parent. acquire gathers every sibling placed after each
 * branch on the way up, then scans those subtrees for a visible oo0O. If none is found, it stores
 * a fresh token under the root in owners and returns a release callback, which callers must invoke
 * to free the root.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import com.fs.starfarer.ui.oo0O
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.UiPerformance
import java.util.Collections
import java.util.IdentityHashMap

internal object NativeModalGuard {
    /**
     * Maps each reserved root, by identity, to its current holder's token; release removes an
     * entry only while that token still matches.
     */
    private val owners = IdentityHashMap<UIComponentAPI, Any>()

    /**
     * True only if at least one link was followed, each parent holds its accepted child exactly
     * once, and a parentless node is reached within 24 visited nodes; any exception yields false.
     */
    fun isMounted(surface: UIComponentAPI): Boolean = runCatching {
        val visited = Collections.newSetFromMap<UIComponentAPI>(IdentityHashMap())
        var node = surface
        var linked = false
        while (visited.add(node) && visited.size <= 24) {
            // A surface that has no parent at all returns false, since linked is still false.
            val link = mountedLink(node) ?: return linked
            val parent = link.first
            val accepted = link.second
            // Through a proxy the accepted owner differs from node and must also be unseen, or the
            // chain loops.
            if (accepted !== node && !visited.add(accepted)) return false
            if (parent.childrenCopy.count { it === accepted } != 1) return false
            linked = true
            node = parent
        }
        false
    }.getOrDefault(false)

    /**
     * Returns null for a null surface, a reserved root, a visible blocker, or any failure, which
     * is logged.
     */
    fun acquire(surface: UIComponentAPI?): (() -> Unit)? {
        if (surface == null) return null
        return runCatching {
            val visited = Collections.newSetFromMap<UIComponentAPI>(IdentityHashMap())
            var node: UIComponentAPI = surface
            val roots = mutableListOf(surface)
            var depth = 0
            // depth++ < 24 allows at most 24 steps; running out falls through to the cycle
            // exception.
            while (visited.add(node) && depth++ < 24) {
                val link = mountedLink(node)
                if (link == null) {
                    // Reached the top of the tree: look for a visible native modal above the surface's branch.
                    if (node in owners) {
                        RFDebugLog.event("dialog-api", "guard-rejected", mapOf("reason" to "reserved-root", "surface" to surface.javaClass.name, "root" to node.javaClass.name))
                        return@runCatching null
                    }
                    var scan: NativePanelTree.ScanResult? = null
                    UiPerformance.measure(
                        surface,
                        "dialog",
                        UiPerformance.Operation.MODAL_GUARD_SCAN,
                        { mapOf("visitedNodes" to (scan?.visited ?: 0), "scanRoots" to roots.size) },
                    ) {
                        // Nodes on the climbed path sit in visited, so the surface's own ancestors
                        // never match; opacity must be above zero.
                        scan = NativePanelTree.findComponent(roots) { candidate ->
                            candidate is oo0O && candidate !in visited && candidate.opacity > 0f
                        }
                    }
                    val result = checkNotNull(scan)
                    val blocker = result.found
                    // An unfinished scan that found nothing cannot show the root is clear, so it
                    // fails instead of granting.
                    if (blocker == null && !result.complete) {
                        throw IllegalStateException("modal_guard_${result.reason}:visited=${result.visited},roots=${result.roots}")
                    }
                    RFDebugLog.event(
                        "dialog-api",
                        "guard-scan",
                        mapOf(
                            "visitedNodes" to result.visited,
                            "scanRoots" to result.roots,
                            "nodeBudget" to 65536,
                            "complete" to result.complete,
                            "matched" to (blocker != null),
                        ),
                    )
                    if (blocker != null) {
                        RFDebugLog.event(
                            "dialog-api",
                            "guard-rejected",
                            mapOf(
                                "reason" to "higher-native-modal",
                                "surface" to surface.javaClass.name,
                                "root" to node.javaClass.name,
                                "blocker" to blocker.javaClass.name,
                                "opacity" to blocker.opacity,
                                "scanRoots" to roots.size,
                                "nodes" to result.visited,
                            ),
                        )
                        return@runCatching null
                    }
                    // A new object per grant makes a stale release from an earlier holder a no-op
                    // once another caller has re-acquired the root.
                    val owner = Any()
                    owners[node] = owner
                    val ownerRoot = node
                    val release: () -> Unit = { if (owners[ownerRoot] === owner) owners.remove(ownerRoot) }
                    return@runCatching release
                }
                val parent = link.first
                val accepted = link.second
                if (accepted !== node && !visited.add(accepted)) throw IllegalStateException("modal_host_cycle")
                // Children after the accepted branch join the scan roots; for children [a, b, c]
                // and branch b, only c is added.
                roots += higherSiblings(parent.childrenCopy, accepted)
                node = parent
            }
            throw IllegalStateException("modal_host_cycle")
        }.getOrElse { error ->
            RFDebugLog.event("dialog-api", "guard-scan-failed", mapOf("error" to error.javaClass.simpleName, "reason" to error.message))
            null
        }
    }

    private fun mountedLink(node: UIComponentAPI): Pair<UIPanelAPI, UIComponentAPI>? {
        val parent = node.parent ?: return null
        // A modal proxy stands in for its holo owner; the link continues through the owner's parent.
        if (parent.javaClass.name != "com.fs.starfarer.class.I\$1") return parent to node
        // Exactly one field of the proxy must have the owner's type, or single throws.
        val holo = GameAccess.getFieldsMatching(parent).single { it.type.name == "com.fs.starfarer.class.I" }.get(parent)
            as? UIComponentAPI ?: throw IllegalStateException("modal_proxy_owner_unavailable")
        val physicalParent = holo.parent
        return if (proxyContentAccepted(
                content = GameAccess.invoke(holo, "getCurr"),
                node = node,
                proxyParent = parent.parent,
                ownerParent = physicalParent,
            )
        ) checkNotNull(physicalParent) to holo else throw IllegalStateException("modal_proxy_content_replaced")
    }

    /**
     * For content X, node X and both parents the same non-null panel P, this is true; a null owner
     * parent or any mismatch gives false.
     */
    internal fun proxyContentAccepted(
        content: Any?,
        node: Any,
        proxyParent: Any?,
        ownerParent: Any?,
    ): Boolean = content === node && ownerParent != null && proxyParent === ownerParent

    internal fun <T : Any> higherSiblings(children: List<T>, branch: T): List<T> {
        val index = children.indexOfFirst { it === branch }
        // A branch that is absent or listed twice leaves no single position, so it throws.
        if (index < 0 || children.count { it === branch } != 1) throw IllegalStateException("modal_host_unmounted")
        return children.drop(index + 1)
    }
}
