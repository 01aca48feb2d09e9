/*
 * Depth-first helpers over a LayoutConfigNode tree that find a slot node, its direct parent, all
 * slots in tree order, and which side of the result list the rail sits on.
 */
package calvavo.ui.layout

/**
 * Pre-order search that returns the first matching Slot; a node is checked before its children, so
 * an outer match wins over a nested one.
 */
internal fun findSlot(node: LayoutConfigNode, slot: PickerSlot): LayoutConfigNode.Slot? {
    if (node is LayoutConfigNode.Slot && node.slot == slot) return node
    node.children.forEach { child ->
        val found = findSlot(child, slot)
        if (found != null) return found
    }
    return null
}

/**
 * Lists slots in pre-order and keeps duplicates, so callers must remove them if needed.
 */
internal fun flattenSlots(node: LayoutConfigNode): List<PickerSlot> =
    listOfNotNull((node as? LayoutConfigNode.Slot)?.slot) + node.children.flatMap(::flattenSlots)

internal fun findParent(node: LayoutConfigNode, slot: PickerSlot): LayoutConfigNode? {
    // Matches only direct Slot children, so the result is the immediate parent; null when the slot
    // is the root itself or absent.
    if (node.children.any { it is LayoutConfigNode.Slot && it.slot == slot }) return node
    node.children.forEach { child ->
        val found = findParent(child, slot)
        if (found != null) return found
    }
    return null
}

internal fun findRailSide(node: LayoutConfigNode): RailSide? {
    if (node is LayoutConfigNode.Row) {
        // Indices point at the Row's children whose subtrees hold each slot; children [rail,
        // results] give 0 and 1, so LEFT.
        val railIndex = node.children.indexOfFirst { findSlot(it, PickerSlot.RAIL) != null }
        val resultIndex = node.children.indexOfFirst { findSlot(it, PickerSlot.RESULT_LIST) != null }
        if (railIndex >= 0 && resultIndex >= 0) return if (railIndex < resultIndex) RailSide.LEFT else RailSide.RIGHT
    }
    // Rows lacking either slot defer to their descendants, and null means no Row holds both.
    node.children.forEach { child ->
        val found = findRailSide(child)
        if (found != null) return found
    }
    return null
}
