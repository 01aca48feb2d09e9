/*
 * Rectangles for one weapon slot: its bounds, title and card, plus a clear rectangle that may be
 * null.
 */
package calvavo.features.targettest

import calvavo.geometry.LayoutRect

internal data class TargetTestWeaponSlot(
    val id: String,
    val bounds: LayoutRect,
    val title: LayoutRect,
    val clear: LayoutRect?,
    val card: LayoutRect,
)
