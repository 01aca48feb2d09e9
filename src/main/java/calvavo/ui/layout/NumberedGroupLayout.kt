/*
 * Decides how ten numbered group buttons fit in the available width. It builds a NumberedGroupGrid
 * with either one row of ten squares or at most five columns of row-height squares. Scaled metrics
 * are turned into the raw row height and gap, and width checks throw when the cells cannot fit.
 */
package calvavo.ui.layout

import kotlin.math.min

object NumberedGroupLayout {
    const val COUNT = 10

    /**
     * Ten cells plus nine gaps. For example, row height 40 and gap 8 give 472.
     */
    fun preferredWidth(rowHeight: Float, gap: Float): Float = COUNT * rowHeight + (COUNT - 1) * gap

    fun preferredWidth(metrics: ResponsiveMetrics): Float =
        preferredWidth(metrics.rowHeight, LayoutDefinitions.numberedGroupButtonGap * metrics.scale)

    fun measure(
        availableWidth: Float,
        metrics: ResponsiveMetrics,
        widestDigit: Float
    ): NumberedGroupGrid = measure(
        availableWidth,
        metrics.rowHeight,
        LayoutDefinitions.numberedGroupButtonGap * metrics.scale,
        widestDigit
    )

    fun measure(
        availableWidth: Float,
        rowHeight: Float,
        gap: Float,
        widestDigit: Float,
        maximumSize: Float = LayoutDefinitions.numberedGroupMaxSize
    ): NumberedGroupGrid {
        require(listOf(availableWidth, rowHeight, gap, widestDigit, maximumSize).all(Float::isFinite) &&
            maximumSize > 0f && rowHeight > 0f && gap >= 0f && widestDigit >= 0f)
        // A cell must leave 6 units beside the widest digit, so a 40-high row accepts digits up to
        // 34.
        require(widestDigit + 6f <= rowHeight) { "Group digit cannot fit single row height" }
        // This guarantees at least one full column in the count below.
        require(availableWidth >= rowHeight) { "Group digit cannot fit available width" }
        // Counts how many cells fit when each cell carries one gap, with one extra gap added to
        // the width. For example, width 500, height 40 and gap 8 give 508 / 48, which truncates to
        // 10.
        val fullColumns = ((availableWidth + gap) / (rowHeight + gap)).toInt()
        // Anything short of ten falls back to at most five columns. For example, width 300 gives
        // 6, which becomes 5.
        val columns = if (fullColumns >= COUNT) COUNT else minOf(5, fullColumns)
        if (columns == COUNT) {
            // One row stretches cells to fill the width, capped by the maximum size but never
            // below the row height. For example, width 500 and gap 8 give 42.8.
            val squareSize = min((availableWidth - (COUNT - 1) * gap) / COUNT, maximumSize.coerceAtLeast(rowHeight))
            return NumberedGroupGrid(COUNT, COUNT * squareSize + (COUNT - 1) * gap, squareSize)
        }
        // Narrower grids keep cells at the row height. For example, 5 columns of 40 with gap 8
        // give a width of 232.
        return NumberedGroupGrid(columns, columns * rowHeight + (columns - 1) * gap, rowHeight)
    }
}
