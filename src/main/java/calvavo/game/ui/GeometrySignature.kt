/*
 * Bundles the screen rectangles of a dialog, its inner area and its list into one
 * equality-comparable value.
 */
package calvavo.game.ui

import calvavo.geometry.ScreenRect

internal data class GeometrySignature(
    val dialog: ScreenRect,
    val inner: ScreenRect,
    val list: ScreenRect,
)
