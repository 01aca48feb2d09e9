/*
 * Holds one immutable revision of a keyed UI node tree and derives new revisions that differ only
 * in node visibility. The constructor walks the whole tree from the root to enforce unique keys
 * and limits on depth and size. withVisibility rebuilds every node and passes the result back
 * through that constructor, so each derived revision is checked again.
 */
package calvavo.api.ui

/** Immutable declarative UI revision. Its version is fixed at construction. */
class UiTreeDescription(
    val revision: Long,
    val root: UiNode,
) {
    init {
        // Revision zero is allowed; a negative revision throws IllegalArgumentException.
        require(revision >= 0L)
        visit(HashSet(), root, 0)
    }

    /**
     * Every key in the map must name a node in the tree, or this throws. Nodes that are not named
     * keep their current visibility, and the supplied revision replaces this one.
     */
    fun withVisibility(revision: Long, visibility: Map<String, UiVisibility>): UiTreeDescription {
        // The map is copied so that project can consume entries without touching the caller's map.
        val pending = visibility.toMutableMap()
        val next = project(pending, root)
        require(pending.isEmpty()) { "ui_tree_visibility_key_missing:${pending.keys}" }
        return UiTreeDescription(revision, next)
    }

    private fun project(
        pending: MutableMap<String, UiVisibility>,
        node: UiNode,
    ): UiNode {
        // Removing the key marks it as matched; because keys are unique, each entry is consumed at
        // most once.
        val next = pending.remove(node.key) ?: node.visibility
        val children = node.children.map { project(pending, it) }
        // Padding and Scroll take children.single(), so each must hold exactly one child or this
        // throws.
        return when (node) {
            is UiNode.Group ->
                UiNode.Group(
                    node.key,
                    node.kind,
                    children,
                    node.tracks,
                    node.style,
                    next,
                    node.sizing,
                    node.cellSizing,
                )
            is UiNode.Padding ->
                UiNode.Padding(node.key, children.single(), node.style, next)
            is UiNode.Scroll ->
                UiNode.Scroll(node.key, children.single(), node.style, next)
            is UiNode.Spacer ->
                UiNode.Spacer(node.key, node.style, next)
            is UiNode.Text ->
                UiNode.Text(
                    node.key,
                    node.text,
                    node.role,
                    node.color,
                    node.highlights,
                    node.appearance,
                    node.style,
                    next,
                )
            is UiNode.Button ->
                UiNode.Button(
                    node.key,
                    node.label,
                    node.actionId,
                    node.enabled,
                    node.selected,
                    node.appearance,
                    node.style,
                    next,
                    node.tooltip,
                    node.icon,
                    node.textStyle,
                    node.cutStyle,
                )
            is UiNode.External ->
                UiNode.External(
                    node.key,
                    node.bindingId,
                    node.contentRevision,
                    node.mode,
                    node.style,
                    next,
                )
            is UiNode.Managed ->
                UiNode.Managed(
                    node.key,
                    node.bindingId,
                    node.contentRevision,
                    node.style,
                    next,
                )
        }
    }

    private fun visit(keys: HashSet<String>, node: UiNode, depth: Int) {
        // The size check runs before the add, so up to 65,536 keys pass; depth counts from 0 at
        // the root, so 129 levels pass.
        require(depth <= 128 && keys.size < 65_536) { "ui_tree_structure_limit" }
        require(keys.add(node.key)) { "ui_tree_duplicate_key:${node.key}" }
        node.children.forEach { visit(keys, it, depth + 1) }
    }
}
