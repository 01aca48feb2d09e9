/*
 * Records the viewport, native and layout content rectangles, and whether scrolling is needed.
 */
package calvavo.ui.controls

import calvavo.geometry.LayoutRect

data class PanelLayoutMeasurement(
    val viewport: LayoutRect,
    val nativeContent: LayoutRect,
    val layoutContent: LayoutRect,
    val scrollRequired: Boolean
) {
    /**
     * Reported height comes from layoutContent, not nativeContent.
     */
    val contentHeight: Float
        get() = layoutContent.height
}
