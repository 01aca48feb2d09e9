/*
 * Tree queries where commonAncestor reuses the depth-first slot lookup to test containment at each
 * level.
 */
package calvavo.ui.layout

object LayoutConfigNodes {
    /**
     * Returns the deepest node (searching children in order) under which all [slots] are found,
     * or null if [root] does not contain every one of them.
     */
    fun commonAncestor(root: LayoutConfigNode, slots: Set<PickerSlot>): LayoutConfigNode? {
        // An empty set always passes, yielding the leaf reached via first children.
        if (slots.any { slot(root, it) == null }) return null
        // No child holding every slot means they are split, so root is deepest.
        return root.children.firstNotNullOfOrNull { child -> commonAncestor(child, slots) } ?: root
    }

    /** Depth-first search for the [LayoutConfigNode.Slot] occupying [slot]. */
    fun slot(root: LayoutConfigNode, slot: PickerSlot): LayoutConfigNode.Slot? {
        (root as? LayoutConfigNode.Slot)?.takeIf { it.slot == slot }?.let { return it }
        return root.children.firstNotNullOfOrNull { slot(it, slot) }
    }
}
