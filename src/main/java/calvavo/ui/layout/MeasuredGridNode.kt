/*
 * Lays out a fixed-height header band above a grid that a factory builds for the allocated width.
 * The grid is rebuilt only when the width changes and always sits at y headerHeight. Every height
 * handed down to the grid has the header subtracted, while heights reported upward add it back.
 * placedCells reads cell rectangles from the last measured grid.
 */
package calvavo.ui.layout

import calvavo.geometry.LayoutRect

/** A measured container whose child is regenerated at the width its parent allocates. */
class MeasuredGridNode(
    id: String,
    private val headerHeight: Float,
    private val gridFactory: (contentWidth: Float) -> UiGridGeometry,
) : LayoutNode(id, 0f) {

    override val hasLayoutContent: Boolean get() = true

    private var measuredGrid: UiGridGeometry? = null

    override fun onInvalidated() {
        releaseContent(measuredGrid?.node)
        measuredGrid = null
        measuredWidth = Float.NaN
    }
    /**
     * NaN matches no width, so the first grid call after construction or invalidation always
     * rebuilds the grid.
     */
    private var measuredWidth = Float.NaN

    private fun grid(width: Float): UiGeometryDemand {
        val next = if (measuredWidth == width) checkNotNull(measuredGrid) else gridFactory(width)
        replaceContent(measuredGrid?.node, next.node)
        measuredGrid = next
        return next.node.also { grid ->
            measureChild(grid, width, heightLimit - headerHeight)
            grid.arrange(0f, headerHeight, grid.rect.width)
            measuredWidth = width
        }
    }

    override fun intrinsicContent(availableWidth: Float): MeasuredSize =
        gridFactory(availableWidth).node.intrinsicSize(availableWidth).let { grid ->
            grid.copy(
                minHeight = headerHeight + grid.minHeight,
                preferredHeight = headerHeight + grid.preferredHeight,
            )
        }.let(::resolveIntrinsicSize)

    override fun measureContent(width: Float) {
        super.measureContent(width)
        // For example, a headerHeight of 24 and a grid measured at 100 tall give this node a
        // height of 124.
        rect.height = headerHeight + grid(width).rect.height
    }

    override fun allocateContentHeight(height: Float) {
        super.allocateContentHeight(height)
        measuredGrid?.node?.also { grid ->
            grid.allocateHeight(height - headerHeight)
            grid.arrange(0f, headerHeight, grid.rect.width)
        }
    }

    fun placedCells(x: Float = 0f, y: Float = 0f): List<LayoutRect> {
        check(phase != LayoutPhase.Unmeasured) { "$id: content_requires_current_measurement" }
        return checkNotNull(measuredGrid).cells(x, y)
    }

    override fun childrenCopy(): List<UiGeometryDemand> = listOfNotNull(measuredGrid?.node)
}
