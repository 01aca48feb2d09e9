/*
 * Builds a fixed chart layout and measures it: a column holding a row of two summary labels, a
 * gap, a padded plot area around the graph, a readout label and a bottom gap. The description goes
 * to UiGeometryCompilation.measureBounds, and the bounds of each keyed node are read back into a
 * Plan. The graph rect is shifted into plot-local coordinates. The axis label rects are computed
 * directly from the measured graph and plot rather than taken from the tree.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiEdges
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect

object ChartContentLayout {
    fun measure(
        width: Float,
        height: Float,
        labelHeight: Float,
        axisWidth: Float,
        tickWidth: Float,
        gap: Float,
    ): Plan {
        // Every size must be finite and non-negative, so NaN, infinity or a negative input fails
        // at once with IllegalArgumentException.
        require(listOf(width, height, labelHeight, axisWidth, tickWidth, gap).all { it.isFinite() && it >= 0f })
        // Both axes must leave positive room once the fixed parts are taken off. For example,
        // height 200, labelHeight 20 and gap 10 give 200 - 60 - 20 - 20 = 100. Because tickWidth
        // <= width, width - tickWidth is never negative, which the coerceIn below needs.
        require(
            (width - axisWidth - (gap * 2f)) > 0f &&
                (height - 2f * (labelHeight + gap) - labelHeight - (gap * 2f)) > 0f &&
                tickWidth <= width
        )

        // A zero label height turns the label into an empty spacer.
        fun label(
            key: String,
            grow: Float = 0f,
        ): UiNode {
            // Setting maxHeight to the label height keeps the label from stretching, and the grow
            // value lets the two summaries share the row equally.
            val style = UiNodeStyle(preferredHeight = labelHeight, maxHeight = labelHeight, grow = grow)
            return if (labelHeight == 0f) {
                UiNodes.spacer(key, style)
            } else {
                UiNodes.external(key, key, 0L, UiContentMode.PREPARED, style)
            }
        }

        val description =
            UiTreeDescription(
                0L,
                UiNodes.column(
                    "chart",
                    listOf(
                        UiNodes.row(
                            "summaries",
                            listOf(label("summary-a", grow = 1f), label("summary-b", grow = 1f)),
                            UiNodeStyle(preferredHeight = labelHeight, maxHeight = labelHeight),
                        ),
                        UiNodes.spacer("summary-gap", UiNodeStyle(preferredHeight = gap, maxHeight = gap)),
                        UiNodes.padding(
                            "plot",
                            UiNodes.external(
                                "graph",
                                "graph",
                                0L,
                                UiContentMode.PREPARED,
                                UiNodeStyle(grow = 1f),
                            ),
                            // Leaves room for the y labels on the left and the x labels below the graph.
                            UiEdges(
                                axisWidth + gap,
                                gap,
                                gap,
                                labelHeight + gap,
                            ),
                            UiNodeStyle(grow = 1f),
                        ),
                        label("readout"),
                        UiNodes.spacer("bottom-gap", UiNodeStyle(preferredHeight = gap, maxHeight = gap)),
                    ),
                ),
            )
        val tree = UiGeometryCompilation.measureBounds(description, width, height)

        fun rect(key: String): LayoutRect {
            // A key that is missing from the measured tree throws IllegalStateException here
            // instead of returning null.
            val bounds = checkNotNull(tree.boundsInRoot(key))
            return LayoutRect(bounds.x, bounds.y, bounds.width, bounds.height)
        }

        val plot = rect("plot")
        val graphRoot = rect("graph")
        // The graph is reported relative to the plot area.
        val graph = graphRoot.copy(x = graphRoot.x - plot.x, y = graphRoot.y - plot.y)
        return Plan(
            plot = plot,
            graph = graph,
            summaries = listOf(rect("summary-a"), rect("summary-b")),
            readout = rect("readout"),
            yLabels =
                List(3) {
                    // There are three y labels at x 0, spaced half the graph height apart and
                    // starting below the top gap. For example, graph height 100 and gap 10 give y
                    // = 10, 60 and 110.
                    LayoutRect(
                        0f,
                        gap + (graph.height * it / 2f),
                        axisWidth,
                        labelHeight,
                    )
                },
            xLabels =
                List(6) {
                    // There are six x labels, centred on each fifth of the graph width and clamped
                    // to the chart width. For example, graph.x 40, width 200 and tickWidth 30 give
                    // 25 for the first label, while the last is 225 before clamping.
                    LayoutRect(
                        (graph.x + (graph.width * it / 5f) - (tickWidth / 2f))
                            .coerceIn(0f, width - tickWidth),
                        plot.height - labelHeight,
                        tickWidth,
                        labelHeight,
                    )
                },
        )
    }

    /**
     * plot, summaries and readout use root coordinates. graph, yLabels and xLabels are measured
     * from the plot's origin.
     */
    data class Plan(
        val plot: LayoutRect,
        val graph: LayoutRect,
        val summaries: List<LayoutRect>,
        val readout: LayoutRect,
        val yLabels: List<LayoutRect>,
        val xLabels: List<LayoutRect>,
    )
}
