/*
 * Produces rectangles for the catalog order panel. editor splits one row into label, quantity and
 * apply boxes, rows stacks equal-height order lines, and measure passes slot sizes and named
 * measurements to ConfiguredPanelLayout.compilePage for the registered targetOrder structure. The
 * first two build a node tree and read boxes back from UiGeometryCompilation.measureBounds,
 * returning rectangles relative to the measured area's own origin, so callers must offset them.
 */
package calvavo.ui.layout

import kotlin.math.max
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiRowSizing
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect

internal object CatalogOrderLayout {
    data class Rows(val cells: List<LayoutRect>, val height: Float)

    /**
     * Label and apply have fixed widths because preferred equals maximum, and quantity takes the
     * weighted remainder but never less than the row height; e.g. width 300, label 80, apply 60
     * and gap 8 leave 144 for quantity.
     */
    fun editor(width: Float, height: Float, gap: Float, labelWidth: Float, applyWidth: Float): List<LayoutRect> {
        val tree = UiGeometryCompilation.measureBounds(
            UiTreeDescription(
                0L,
                UiNodes.row(
                    key = "order-editor",
                    style = UiNodeStyle(gap = gap),
                    sizing = UiRowSizing.PREFERRED,
                    children = listOf(
                        UiNodes.spacer("label", UiNodeStyle(preferredWidth = labelWidth, maxWidth = labelWidth, preferredHeight = height)),
                        UiNodes.spacer("quantity", UiNodeStyle(grow = 1f, minWidth = height, preferredHeight = height)),
                        UiNodes.spacer("apply", UiNodeStyle(preferredWidth = applyWidth, maxWidth = applyWidth, preferredHeight = height)),
                    ),
                ),
            ),
            width,
            height,
        )
        /**
         * The list is always ordered label, quantity, apply; a missing key throws
         * IllegalStateException.
         */
        return listOf("label", "quantity", "apply").map { checkNotNull(tree.boundsInRoot(it)).let { b -> LayoutRect(b.x, b.y, b.width, b.height) } }
    }

    fun rows(width: Float, rowHeight: Float, gap: Float, count: Int): Rows {
        require(listOf(width, rowHeight, gap).all { it.isFinite() && it >= 0f })
        // A count of zero or less still yields one line, so the column is never empty.
        val effectiveCount = count.coerceAtLeast(1)
        // Lines plus the gaps between them, e.g. rowHeight 40, gap 8 and count 3 give 136.
        val height = rowHeight * effectiveCount + gap * (effectiveCount - 1)
        val tree = UiGeometryCompilation.measureBounds(
            UiTreeDescription(
                0L,
                UiNodes.column(
                    key = "order-lines",
                    children = List(effectiveCount) { index ->
                        UiNodes.spacer(
                            "order-line-$index",
                            UiNodeStyle(preferredHeight = rowHeight),
                        )
                    },
                    style = UiNodeStyle(gap = gap),
                ),
            ),
            width,
            height,
        )
        // Cells follow the root's children in declaration order, so index i is order-line-i; the
        // reported height is the measured root height, not the value computed above.
        return Rows(
            cells = tree.root.children.map { child ->
                val bounds = child.bounds
                LayoutRect(bounds.x, bounds.y, bounds.width, bounds.height)
            },
            height = tree.root.bounds.height,
        )
    }

    /**
     * Insets the page by contentPadding on every side, sizes the list, total, editor and submit
     * slots with editorMinimum and their own heights, gives the browser twice the catalog column
     * width, and keeps the sidebar at least one column or editorMinimum wide; a missing
     * targetOrder structure throws IllegalArgumentException.
     */
    fun measure(
        width: Float,
        height: Float,
        metrics: ResponsiveMetrics,
        totalHeight: Float,
        editorMinimum: Float,
        editorHeight: Float = metrics.rowHeight,
    ): ConfiguredPanelLayout.CompiledPage =
        ConfiguredPanelLayout.compilePage(
            root = requireNotNull(LayoutSchemaRegistry.panel("targetOrder")) {
                "catalog_order_structure_unavailable"
            },
            bounds = LayoutRect(
                metrics.contentPadding,
                metrics.contentPadding,
                width - metrics.contentPadding * 2f,
                height - metrics.contentPadding * 2f,
            ),
            bindings = mapOf(
                PickerSlot.CATALOG_ORDER_LIST to PanelSlotSize(editorMinimum, metrics.rowHeight),
                PickerSlot.CATALOG_ORDER_TOTAL to PanelSlotSize(editorMinimum, totalHeight),
                PickerSlot.CATALOG_ORDER_EDITOR to PanelSlotSize(editorMinimum, editorHeight),
                PickerSlot.CATALOG_ORDER_SUBMIT to PanelSlotSize(editorMinimum, metrics.rowHeight),
                PickerSlot.CATALOG_ORDER_BROWSER to PanelSlotSize(LayoutDefinitions.targetTestCatalogColumnWidth * 2f),
            ),
            metrics = mapOf(
                "layout.contentGap" to metrics.contentGap,
                "layout.rowHeight" to metrics.rowHeight,
                "catalog.sidebarWidth" to max(LayoutDefinitions.targetTestCatalogColumnWidth, editorMinimum),
            ),
        )
}
