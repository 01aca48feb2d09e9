/*
 * Lays out a damage-share panel made of a pie and a legend. It uses a row when the width leaves
 * room for the pie, the gap and 240 units of legend, and a column otherwise. prepare checks the
 * inputs and builds a Prepared, which measures a placeholder tree once to fix the legend width.
 * Callers then lay out the legend at that width and pass its height to measure. measure rebuilds
 * the tree and returns the total height and the pie and legend rectangles.
 */
package calvavo.features.targettest

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.UiGeometryCompilation
import calvavo.ui.layout.UiGeometryDemand

internal object TargetTestDamageShareLayout {
    fun prepare(width: Float, gap: Float): Prepared {
        // Rejects NaN, infinite and negative values, but allows zero.
        require(width.isFinite() && width >= 0f && gap.isFinite() && gap >= 0f)
        return Prepared(width, gap)
    }

    data class Result(val height: Float, val cells: Map<String, LayoutRect>)

    class Prepared(
        private val width: Float,
        private val gap: Float,
    ) {
        /**
         * The pie is 112 wide but shrinks on narrower panels, so a width of 80 gives an 80-wide
         * pie.
         */
        private val pieSize = minOf(112f, width)
        /**
         * With gap 8, a width of 400 passes 400 ≥ 360 and becomes a row, while a width of 300
         * becomes a column.
         */
        private val horizontal = width >= pieSize + gap + 240f

        // Measured once with empty heights; later measurements must keep this width.
        val legendWidth: Float = UiGeometryCompilation.demand(describe(null)).run {
            measure(width)
            arrange(0f, 0f, rect.width)
            this
        }.bounds("legend").width

        /**
         * A null legendHeight builds the placeholder tree, where both leaves get zero height and
         * become spacers.
         */
        private fun describe(legendHeight: Float?): UiTreeDescription {
            val pie = describeLeaf(
                legendHeight,
                "pie",
                if (legendHeight == null) 0f else pieSize,
                UiNodeStyle(minWidth = pieSize, maxWidth = pieSize),
            )
            val legend = describeLeaf(legendHeight, "legend", legendHeight ?: 0f, UiNodeStyle(grow = 1f))
            val children = listOf(pie, legend)
            return UiTreeDescription(
                revision = 0L,
                root = if (horizontal) {
                    UiNodes.row("damage-share", children, UiNodeStyle(gap = gap))
                } else {
                    UiNodes.column("damage-share", children, UiNodeStyle(gap = gap))
                },
            )
        }

        fun measure(legendHeight: Float): Result {
            require(legendHeight.isFinite() && legendHeight >= 0f)
            val demand = UiGeometryCompilation.demand(describe(legendHeight))
            demand.measure(width)
            // Arranging at the origin makes the returned cell rectangles relative to the panel's
            // top-left corner.
            demand.arrange(0f, 0f, demand.rect.width)
            val legend = demand.bounds("legend")
            // The bitwise comparison fails on any drift, including a NaN or a different sign of
            // zero. The legend content was sized for legendWidth, so a changed width would leave
            // it wrong.
            check(legend.width.toBits() == legendWidth.toBits()) { "damage_share_legend_width_changed" }
            return Result(
                height = demand.rect.height,
                cells = mapOf("pie" to demand.bounds("pie"), "legend" to legend),
            )
        }

        private fun describeLeaf(
            legendHeight: Float?,
            key: String,
            height: Float,
            style: UiNodeStyle,
        ): UiNode {
            val fixedStyle = style.copy(
                minHeight = height,
                maxHeight = height,
            )
            // A leaf of zero height becomes a spacer rather than external content, including a
            // legend measured with height 0.
            return if (legendHeight != null && height != 0f) {
                UiNodes.external(key, key, 0L, mode = UiContentMode.PREPARED, style = fixedStyle)
            } else {
                UiNodes.spacer(key, fixedStyle)
            }
        }
    }
}
