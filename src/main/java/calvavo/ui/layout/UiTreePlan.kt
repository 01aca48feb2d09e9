/*
 * Wraps a root placement tree for one revision and indexes its nodes by key. It converts a node's
 * parent-relative bounds into root coordinates. It can also re-root any branch as a plan of its
 * own that keeps the same revision, index and budget.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiNodeBounds

/** Complete immutable placement plan derived from one semantic revision. */
class UiTreePlan(
    val revision: Long,
    val root: UiTreePlacement,
    sharedIndex: Map<String, UiTreePlacement>? = null,
    val budget: UiBudget? = null,
) {
    /**
     * Unless an index is passed in, this is built by a pre-order walk from the root; with
     * duplicate keys, the last visited node wins.
     */
    val byKey: Map<String, UiTreePlacement> = sharedIndex ?: buildMap {
        fun visit(node: UiTreePlacement) {
            put(node.node.key, node)
            node.children.forEach(::visit)
        }
        visit(root)
    }

    /** Bounds of the first node with the given key, in root coordinates. */
    fun boundsInRoot(key: String): UiNodeBounds? = find(key, root, 0f, 0f)

    /**
     * The given node is moved to the origin but keeps its size, children, lines and content size;
     * the new plan reuses this plan's whole index instead of building one from the branch.
     */
    fun subtree(value: UiTreePlacement): UiTreePlan {
        return UiTreePlan(
            revision = revision,
            root = UiTreePlacement(
                node = value.node,
                bounds = UiNodeBounds(0f, 0f, value.bounds.width, value.bounds.height),
                visible = value.visible,
                children = value.children,
                lines = value.lines,
                contentWidth = value.contentWidth,
                contentHeight = value.contentHeight,
            ),
            sharedIndex = byKey,
            budget = budget,
        )
    }

    /**
     * Depth-first search that carries the summed origin of all ancestors: a root at (10,5) with a
     * child at (3,4) puts the child at (13,9) in root coordinates. Siblings are searched in order,
     * so the first match wins.
     */
    private fun find(key: String, node: UiTreePlacement, parentX: Float, parentY: Float): UiNodeBounds? {
        val current = node.bounds
        if (node.node.key == key) {
            return UiNodeBounds(parentX + current.x, parentY + current.y, current.width, current.height)
        }
        node.children.forEach { child ->
            find(key, child, parentX + current.x, parentY + current.y)?.let { return it }
        }
        return null
    }
}
