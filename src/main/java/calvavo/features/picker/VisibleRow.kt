/*
 * Pairs a row value with its bounds for point hit-testing.
 */
package calvavo.features.picker

import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry

data class VisibleRow<T>(val value: T, val bounds: LayoutRect) {
    fun contains(x: Float, y: Float) = RectGeometry.contains(bounds, x, y)
}
