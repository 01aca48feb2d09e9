/*
 * Holds one target's planned and actual rectangles; either may be absent.
 */
package calvavo.diagnostics.ui

import calvavo.geometry.ScreenRect

data class UiGeometryNode(
    val target: String,
    val plannedRect: ScreenRect? = null,
    val actualRect: ScreenRect? = null
)
