/*
 * Computes a dialog frame inset equally on every side by the larger of padding and safeBottom.
 */
package calvavo.ui.layout

import calvavo.geometry.LayoutRect

object DialogLayout {
    data class Plan(val frame: LayoutRect, val cells: Map<String, LayoutRect>)

    fun frame(width: Float, height: Float, metrics: ResponsiveMetrics): LayoutRect {
        require(width.isFinite() && height.isFinite())
        val margin = maxOf(metrics.padding, metrics.safeBottom)
        val frameWidth = width - margin * 2f
        val frameHeight = height - margin * 2f
        /**
         * Rejects frames no wider than ten row heights, or with no height; for example, rowHeight
         * 40 needs a frame width above 400.
         */
        require(frameWidth > metrics.rowHeight * 10f && frameHeight > 0f)
        return LayoutRect(margin, margin, frameWidth, frameHeight)
    }

}
