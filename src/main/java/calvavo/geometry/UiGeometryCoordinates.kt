/*
 * Moves layout rectangles between parent-relative and host screen coordinates.
 */
package calvavo.geometry

object UiGeometryCoordinates {
    fun relativeTo(
        rect: LayoutRect,
        parent: LayoutRect
    ): LayoutRect = rect.copy(rect.x - parent.x, rect.y - parent.y)

    // Converts y-down top-left coordinates into y-up coordinates relative to the host.
    fun fromTopLeft(
        hostLeft: Float,
        hostTop: Float,
        rect: LayoutRect
    ): ScreenRect = ScreenRect(hostLeft + rect.x, hostTop - rect.y - rect.height, rect.width, rect.height)
}
