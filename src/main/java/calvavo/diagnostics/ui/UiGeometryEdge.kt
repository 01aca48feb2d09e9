/*
 * Names the four sides of a screen rectangle.
 */
package calvavo.diagnostics.ui

enum class UiGeometryEdge {
    LEFT,
    RIGHT,
    TOP,
    BOTTOM
}
