/*
 * Pairs a target's planned, actual and optional clip rectangles, and computes their delta once at
 * construction.
 */
package calvavo.diagnostics.ui

import calvavo.geometry.ScreenRect

data class UiGeometrySnapshot(
    val target: String,
    val plannedRect: ScreenRect,
    val actualRect: ScreenRect,
    val clipRect: ScreenRect? = null
) {
    val deltaRect: ScreenRect = actualRect.deltaFrom(plannedRect)
    /**
     * A missing clip leaves the third field empty.
     */
    val signature: String = buildString {
        append(plannedRect.signature())
        append('|')
        append(actualRect.signature())
        append('|')
        append(clipRect?.signature().orEmpty())
    }
}
