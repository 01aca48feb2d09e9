/*
 * Models a filter-picker layout as an immutable tree of data-class nodes: four structural kinds
 * that differ only in their class, and a Slot node whose per-slot settings have defaults, so
 * callers pass only what they change. Every kind exposes its children through the one open
 * property, so code walking the tree can recurse without branching on the kind. As data classes,
 * nodes compare by value, including all their children, so two separately built but equal trees
 * are equal.
 */
package calvavo.ui.layout

import calvavo.api.search.FilterLayout

/**
 * One node of a filter-picker layout tree.
 *
 * A [Slot] names which picker slot goes in its place and carries that slot's metadata, while
 * [LayoutStyleSpec] carries how the node is arranged. Structural nodes ([Row], [Column], [Overlay],
 * [Scroll]) carry only an id, a style and children.
 */
sealed class LayoutConfigNode {

    /**
     * Every subclass must supply it; nothing here checks that ids are unique within a tree, and
     * since equality includes it, otherwise identical nodes with different ids are unequal.
     */
    abstract val id: String

    /** Arrangement values for this node. */
    abstract val style: LayoutStyleSpec

    /** Child nodes; empty unless a subclass supplies them. */
    open val children: List<LayoutConfigNode> = emptyList()

    /** A node whose children lay out side by side. */
    data class Row(
        override val id: String,
        override val style: LayoutStyleSpec,
        override val children: List<LayoutConfigNode>,
    ) : LayoutConfigNode()

    /** A node whose children stack vertically. */
    data class Column(
        override val id: String,
        override val style: LayoutStyleSpec,
        override val children: List<LayoutConfigNode>,
    ) : LayoutConfigNode()

    /** A node whose children stack in layers. */
    data class Overlay(
        override val id: String,
        override val style: LayoutStyleSpec,
        override val children: List<LayoutConfigNode>,
    ) : LayoutConfigNode()

    /** A scrollable panel; [style] decides the arrangement of its children. */
    data class Scroll(
        override val id: String,
        override val style: LayoutStyleSpec,
        override val children: List<LayoutConfigNode>,
    ) : LayoutConfigNode()

    /**
     * A slot leaf: occupies the given [slot] and carries that slot's metadata. It may also hold
     * [children], empty by default.
     */
    data class Slot(
        override val id: String,
        val slot: PickerSlot,
        override val style: LayoutStyleSpec,
        val columns: Int? = null,
        val heading: Boolean? = null,
        val span: ToolbarSpan? = null,
        override val children: List<LayoutConfigNode> = emptyList(),
        val dividerBefore: Boolean = false,
        val filterLayout: FilterLayout? = null,
        val propertyPresentation: PropertyPresentation = PropertyPresentation.GROUPED,
        val shortTitles: Boolean = false,
    ) : LayoutConfigNode()
}
