/*
 * Pairs an id with the root node of a picker layout.
 */
package calvavo.ui.layout

data class PickerLayoutTree(val id: String, val root: LayoutConfigNode)
