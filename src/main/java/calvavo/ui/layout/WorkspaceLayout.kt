/*
 * Computes the filter and item areas of the target catalog workspace for a given size. It loads
 * the panel definition and applies the sidebar side. It then finds the rail and body nodes and
 * swaps the rail for a single filter slot. Finally it compiles that body tree against the full
 * rectangle with minimum slot widths and the sidebar width and gap variables, and reads back the
 * two slot rectangles as budgets.
 */
package calvavo.ui.layout

import com.fs.starfarer.api.Global
import calvavo.api.dialogs.CatalogSidebar
import calvavo.api.ui.UiBudget
import calvavo.api.ui.WorkspaceBudget
import calvavo.geometry.LayoutRect

/** Measures the PickerSlot budgets of the target workspace. */
object WorkspaceLayout {
    fun measure(width: Float, height: Float, side: CatalogSidebar): WorkspaceBudget {
        // Non-finite, zero or negative sizes fail at once with IllegalArgumentException.
        require(width.isFinite() && height.isFinite() && width > 0f && height > 0f)
        // The gap depends on the screen size, not on the width and height passed in.
        val metrics = ResponsiveMetrics.forScreen(Global.getSettings().screenWidth, Global.getSettings().screenHeight)
        val definition = requireNotNull(LayoutSchemaRegistry.panel("targetCatalog"))
        val catalog = CatalogLayout.withSidebar(definition, side)
        // The rail is the common ancestor of the filters and source slots. The body is the common
        // ancestor of the filters and items slots, and it is the only tree that gets laid out.
        val rail = requireNotNull(LayoutConfigNodes.commonAncestor(catalog, setOf(PickerSlot.CATALOG_FILTERS, PickerSlot.CATALOG_SOURCE)))
        val body = requireNotNull(LayoutConfigNodes.commonAncestor(catalog, setOf(PickerSlot.CATALOG_FILTERS, PickerSlot.CATALOG_ITEMS)))
        val catalogItemMinimum = LayoutDefinitions.targetTestCatalogItemMinimumWidth
        // The configured column width is capped so the items keep their minimum width plus one
        // gap. With width 1000, column 300, minimum 200 and gap 10, this gives min(300, 790) =
        // 300. With width 400 it gives 190, which fails the next check.
        val sidebarWidth = kotlin.math.min(LayoutDefinitions.targetTestCatalogColumnWidth, width - catalogItemMinimum - metrics.contentGap)
        require(sidebarWidth >= catalogItemMinimum) { "workspace_width_budget_unavailable" }
        val projected = projectNode(rail, body)
        val bounds = LayoutRect(0f, 0f, width, height)
        val sizes = mapOf(
            PickerSlot.CATALOG_FILTERS to PanelSlotSize(catalogItemMinimum),
            PickerSlot.CATALOG_ITEMS to PanelSlotSize(catalogItemMinimum),
        )
        val plan = ConfiguredPanelLayout.compile(
            projected,
            bounds,
            sizes,
            mapOf("catalog.sidebarWidth" to sidebarWidth, "layout.contentGap" to metrics.contentGap),
        )
        return WorkspaceBudget(
            plan.get(PickerSlot.CATALOG_FILTERS).let { UiBudget(it.x, it.y, it.width, it.height) },
            plan.get(PickerSlot.CATALOG_ITEMS).let { UiBudget(it.x, it.y, it.width, it.height) },
        )
    }

    // Replaces the rail subtree with a single CATALOG_FILTERS slot.
    private fun projectNode(rail: LayoutConfigNode, node: LayoutConfigNode): LayoutConfigNode =
        when {
            // Nodes are matched by id; the new slot keeps the rail's id and style. Only Row,
            // Column and Scroll nodes are searched further, and all other nodes are returned
            // unchanged.
            node.id == rail.id -> LayoutConfigNode.Slot(node.id, PickerSlot.CATALOG_FILTERS, node.style)
            node is LayoutConfigNode.Row ->
                node.copy(children = node.children.map { projectNode(rail, it) })
            node is LayoutConfigNode.Column ->
                node.copy(children = node.children.map { projectNode(rail, it) })
            node is LayoutConfigNode.Scroll ->
                node.copy(children = node.children.map { projectNode(rail, it) })
            else -> node
        }
}
