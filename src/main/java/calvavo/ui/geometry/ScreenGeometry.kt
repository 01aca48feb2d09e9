/*
 * Facts about the game's screen coordinate system that diagnostics record next to measured
 * rectangles: native positions have their origin at the bottom left and y grows upward.
 */
package calvavo.ui.geometry

object ScreenGeometry {
    const val yDirection = "up"
}
