/*
 * Computes a camera rectangle at a fixed aspect ratio that frames two circular contacts, each
 * given as a centre and a radius.
 */
package calvavo.features.targettest

import calvavo.geometry.LayoutRect

internal object TargetTestCameraFrame {
    fun measure(
        ax: Float, ay: Float, ar: Float,
        bx: Float, by: Float, br: Float,
        aspect: Float
    ): LayoutRect {
        require(aspect.isFinite() && aspect > 0f)
        // Each bound is the outer edge of either circle plus a 180-unit margin on that side.
        val minX = kotlin.math.min(ax - ar, bx - br) - 180f
        val maxX = kotlin.math.max(ax + ar, bx + br) + 180f
        val minY = kotlin.math.min(ay - ar, by - br) - 180f
        val maxY = kotlin.math.max(ay + ar, by + br) + 180f
        // Fit both contacts with their margin, placing their centre 35% from
        // the left edge, and never show less than 900 units of height.
        val visibleHeight = maxOf(900f, (maxY - minY) / 0.72f, (maxX - minX) / (0.58f * aspect))
        val visibleWidth = visibleHeight * aspect
        val centerX = (minX + maxX) / 2f
        val centerY = (minY + maxY) / 2f
        // The left edge sits 35% of the width left of the centre, so more of the frame lies to the
        // right. The frame is centred vertically.
        return LayoutRect(centerX - visibleWidth * 0.35f, centerY - visibleHeight / 2f, visibleWidth, visibleHeight)
    }
}
