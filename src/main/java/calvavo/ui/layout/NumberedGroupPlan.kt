/*
 * Holds a group's bounding rectangle together with the rectangles of its cells.
 */
package calvavo.ui.layout

import calvavo.geometry.LayoutRect

data class NumberedGroupPlan(
    val rect: LayoutRect,
    val cells: List<LayoutRect>,
)
