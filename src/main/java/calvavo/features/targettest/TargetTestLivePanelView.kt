/*
 * Computes screen frames and UI node trees for the live damage panel and a countdown box. The
 * panel is a column of fixed-height external rows followed by a DPS chart, anchored to the
 * bottom-right corner. Sizes come from ResponsiveMetrics for the screen.
 */
package calvavo.features.targettest

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiEdges
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.ResponsiveMetrics

internal data class TargetTestLivePanelView(
    val frame: LayoutRect,
    val description: UiTreeDescription
) {
    companion object {
        fun countdownFrame(width: Float, height: Float): LayoutRect {
            require(width.isFinite() && height.isFinite() && width > 0f && height > 0f)
            val size = 60f
            // A 240 by 60 box centred horizontally, with its middle at 62% of the height; a
            // 1920-wide screen gives x = 960 - 120 = 840.
            return LayoutRect(width / 2f - size * 2f, height * 0.62f - size / 2f, size * 4f, size)
        }

        fun countdownDescription(frame: LayoutRect): UiTreeDescription =
            UiTreeDescription(
                0L,
                UiNodes.external(
                    "countdown",
                    "countdown",
                    0L,
                    UiContentMode.PREPARED,
                    UiNodeStyle(minHeight = frame.height, preferredHeight = frame.height)
                )
            )

        fun describe(
            screenWidth: Float,
            screenHeight: Float,
            rows: Int
        ): TargetTestLivePanelView {
            require(screenWidth.isFinite() && screenHeight.isFinite() && screenWidth > 0f && screenHeight > 0f && rows >= 0)
            val metrics = ResponsiveMetrics.forScreen(screenWidth, screenHeight)
            val margin = metrics.padding
            // The width is the smallest of 420, 34% of the screen and the screen minus both
            // margins.
            val width = minOf(420f, screenWidth * 0.34f, screenWidth - margin * 2f)
            // First row is the header, the remaining rows are taller, followed by the DPS chart
            val heights = buildList {
                repeat(rows) { add(if (it == 0) metrics.rowHeight else metrics.rowHeight * 1.4f) }
                // The chart takes 30% of the screen height, clamped to 220..300; a 1080 screen
                // gives 324, clamped to 300.
                add((screenHeight * 0.3f).coerceIn(220f, 300f))
            }
            val gap = metrics.contentGap / 2f
            // Padding above and below, plus every entry, plus a half-gap between neighbours: rows
            // = 2 gives three entries and two gaps.
            val height = metrics.contentGap * 2f + heights.sum() + gap * (heights.size - 1)
            // Throws when the rows plus the chart do not fit vertically within the margins.
            require(width > 0f && height <= screenHeight - margin * 2f) { "Live damage panel exceeds screen budget" }
            val root = UiNodes.column(
                key = "live-panel",
                style = UiNodeStyle(
                    padding = UiEdges.all(metrics.contentGap),
                    gap = gap
                ),
                children = heights.mapIndexed { index, rowHeight ->
                    val key = if (index == rows) "dps-chart" else "live-$index"
                    UiNodes.external(
                        key,
                        key,
                        0L,
                        UiContentMode.PREPARED,
                        UiNodeStyle(
                            minHeight = rowHeight,
                            preferredHeight = rowHeight
                        )
                    )
                }
            )
            return TargetTestLivePanelView(
                frame = LayoutRect(screenWidth - margin - width, screenHeight - margin - height, width, height),
                description = UiTreeDescription(0L, root)
            )
        }
    }
}
