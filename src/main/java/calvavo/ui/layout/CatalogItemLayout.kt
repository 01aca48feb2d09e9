/*
 * Computes absolute rectangles for a catalog item card by describing the card as a keyed node
 * tree, measuring it at the cell's size with UiGeometryCompilation.measureBounds, and shifting
 * each box by the cell origin. measure puts an icon and text side by side above a value row, while
 * nativeWithValue puts one flexible content area above an inset value row. minimumHeight and
 * minimumWidth give the smallest sizes such cells can take.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiEdges
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect

internal object CatalogItemLayout {
    data class Plan(val icon: LayoutRect, val text: LayoutRect, val value: LayoutRect)
    data class NativePlan(val content: LayoutRect, val value: LayoutRect)

    /**
     * Sums identity and value heights plus two gaps, e.g. 48, 40 and gap 8 give 104; a non-finite
     * or non-positive height or a negative gap throws IllegalArgumentException.
     */
    fun minimumHeight(identityHeight: Float, valueHeight: Float, gap: Float): Float {
        require(identityHeight.isFinite() && identityHeight > 0f && valueHeight.isFinite() && valueHeight > 0f && gap.isFinite() && gap >= 0f) {
            "invalid_catalog_content_measurement"
        }
        return identityHeight + valueHeight + gap * 2f
    }

    /**
     * The larger of the catalog item floor and the value width plus a gap and a native control
     * inset on each side, e.g. value 100 with gap 8 gives 116 plus twice the inset.
     */
    fun minimumWidth(valueWidth: Float, gap: Float): Float =
        maxOf(
            LayoutDefinitions.targetTestCatalogItemMinimumWidth,
            valueWidth + gap * 2f + LayoutDefinitions.nativeControlHorizontalInset * 2f,
        )

    fun measure(cell: LayoutRect, rowHeight: Float, gap: Float): Plan {
        val innerWidth = cell.width - gap * 2f
        // Height left for the icon and text after the value row and top and bottom padding; e.g. a
        // 120-tall cell with rowHeight 40 and gap 8 leaves 64, and a non-positive result throws
        // IllegalArgumentException below.
        val upperHeight = cell.height - rowHeight - gap * 2f
        require(innerWidth > 0f && upperHeight > 0f)
        // The icon's preferred and maximum width are both upperHeight, so with 64 it is held to 64
        // wide while the weighted text takes the rest of the identity row.
        val tree = UiGeometryCompilation.measureBounds(
            UiTreeDescription(
                0L,
                UiNodes.column(
                    key = "catalog-card",
                    children = listOf(
                        UiNodes.row(
                            key = "identity",
                            style = UiNodeStyle(grow = 1f, gap = gap),
                            children = listOf(
                                leaf("icon", upperHeight, UiNodeStyle(preferredWidth = upperHeight, maxWidth = upperHeight)),
                                leaf("text", upperHeight, UiNodeStyle(grow = 1f)),
                            ),
                        ),
                        leaf("value", rowHeight),
                    ),
                    style = UiNodeStyle(padding = UiEdges.all(gap)),
                ),
            ),
            cell.width,
            cell.height,
        )
        return Plan(
            icon = tree.project("icon", cell),
            text = tree.project("text", cell),
            value = tree.project("value", cell),
        )
    }

    fun nativeWithValue(cell: LayoutRect, valueHeight: Float, gap: Float): NativePlan {
        // Used only for the fit check: cell height 120, value 40 and gap 8 leave 64 for the
        // weighted content, which fills what the fixed spacer and padded value leave.
        val contentHeight = cell.height - valueHeight - gap * 2f
        require(contentHeight > 0f && valueHeight > 0f && gap >= 0f)
        val tree = UiGeometryCompilation.measureBounds(
            UiTreeDescription(
                0L,
                UiNodes.column(
                    key = "native-card",
                    children = listOf(
                        UiNodes.external("content", "content", 0L, UiContentMode.PREPARED, UiNodeStyle(grow = 1f)),
                        UiNodes.spacer("value-gap", UiNodeStyle(preferredHeight = gap, maxHeight = gap)),
                        UiNodes.padding(
                            key = "value-insets",
                            child = leaf("value", valueHeight),
                            edges = UiEdges(left = gap, right = gap, bottom = gap),
                        ),
                    ),
                ),
            ),
            cell.width,
            cell.height,
        )
        return NativePlan(tree.project("content", cell), tree.project("value", cell))
    }

    // Zero-height leaves become spacers; all others are prepared external slots of fixed height.
    private fun leaf(
        key: String,
        height: Float,
        style: UiNodeStyle = UiNodeStyle(),
    ): UiNode = if (height == 0f) {
        UiNodes.spacer(key, style.copy(preferredHeight = height, maxHeight = height))
    } else {
        UiNodes.external(
            key,
            key,
            0L,
            UiContentMode.PREPARED,
            style.copy(preferredHeight = height, maxHeight = height),
        )
    }

    /**
     * Converts root-relative bounds to absolute ones by adding the cell origin; a key absent from
     * the plan makes checkNotNull throw IllegalStateException.
     */
    private fun UiTreePlan.project(key: String, cell: LayoutRect): LayoutRect {
        val bounds = checkNotNull(boundsInRoot(key))
        return LayoutRect(cell.x + bounds.x, cell.y + bounds.y, bounds.width, bounds.height)
    }
}
