/*
 * Holds one resolved node of a placement tree, with its bounds, visibility, laid-out text lines
 * and child placements.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodeBounds

/** Resolved position of one semantic node in parent-relative coordinates. */
class UiTreePlacement(
    val node: UiNode,
    val bounds: UiNodeBounds,
    val visible: Boolean,
    children: List<UiTreePlacement>,
    val lines: List<UiTreeTextLine> = emptyList(),
    val contentWidth: Float = bounds.width,
    val contentHeight: Float = bounds.height,
) {
    /**
     * toList copies the caller's list, so later changes to that list don't reach this placement.
     */
    val children: List<UiTreePlacement> = children.toList()
}
