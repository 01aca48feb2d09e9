/*
 * Mutable rectangle in y-down layout space: x, y is the top-left corner, y the top edge.
 * UiGeometryCoordinates.fromTopLeft converts it to the y-up ScreenRect.
 */
package calvavo.geometry

data class LayoutRect(
    var x: Float = 0f,
    var y: Float = 0f,
    var width: Float = 0f,
    var height: Float = 0f
)
