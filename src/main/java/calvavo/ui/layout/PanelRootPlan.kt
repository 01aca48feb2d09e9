/*
 * Holds a root node with slot and node rectangles; indexing a missing slot throws.
 */
package calvavo.ui.layout

import calvavo.geometry.LayoutRect

data class PanelRootPlan(
    val root: LayoutConfigNode,
    val slots: Map<PickerSlot, LayoutRect>,
    val nodes: Map<String, LayoutRect> = emptyMap(),
) {
    operator fun get(slot: PickerSlot): LayoutRect = slots.getValue(slot)
}
