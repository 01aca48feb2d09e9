/*
 * Holds the finished layout of the production-order page. It carries the outer panel plan with its
 * slot and node rectangles, the fixed sections, the requested and actual column counts and any
 * recorded degradations, plus the source-browser plan. Slot lookups pass straight through to the
 * outer plan. snapshot returns a copy in which every rectangle, heading and cell is copied on its
 * own, while the two geometry compilations stay shared by reference.
 */
package calvavo.features.production

import calvavo.geometry.LayoutRect
import calvavo.ui.layout.LayoutConfigNode
import calvavo.ui.layout.PanelRootPlan
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.SourceBrowserLayout
import calvavo.ui.layout.UiGeometryCompilation

internal data class ProductionOrderLayoutPlan(
    val outer: PanelRootPlan,
    val fixed: List<ProductionFixedSection>,
    val metrics: ResponsiveMetrics,
    val requestedColumns: Int,
    val columns: Int,
    val headings: Boolean,
    val degradations: List<String>,
    val source: SourceBrowserLayout.Plan,
) {
    val root: LayoutConfigNode get() = outer.root
    val slots: Map<PickerSlot, LayoutRect> get() = outer.slots
    operator fun get(slot: PickerSlot): LayoutRect = outer[slot]
    /**
     * These are body properties, so the data-class copy() does not carry them over. snapshot
     * therefore assigns both geometries again on the new instance, or they would come back null.
     */
    internal var pageGeometry: UiGeometryCompilation? = null
    internal var fixedGeometry: UiGeometryCompilation? = null
    fun snapshot(): ProductionOrderLayoutPlan {
        val outerSnapshot = outer.copy(
            slots = outer.slots.mapValues { (_, bounds) -> bounds.copy() },
            nodes = outer.nodes.mapValues { (_, bounds) -> bounds.copy() },
        )
        val sectionsSnapshot = fixed.map { section ->
            section.copy(
                heading = section.heading?.copy(),
                cells = section.cells.map { it.copy() },
            )
        }
        return copy(
            outer = outerSnapshot,
            fixed = sectionsSnapshot,
            degradations = degradations.toList(),
            source = source.snapshot(),
        ).also { snapshot ->
            snapshot.pageGeometry = pageGeometry
            snapshot.fixedGeometry = fixedGeometry
        }
    }
}
