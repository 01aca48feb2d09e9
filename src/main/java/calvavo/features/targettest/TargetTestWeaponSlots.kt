/*
 * Holds a layout bounds rectangle together with a list of target-test weapon slots.
 */
package calvavo.features.targettest

import calvavo.geometry.LayoutRect

internal data class TargetTestWeaponSlots(
    val bounds: LayoutRect,
    val slots: List<TargetTestWeaponSlot>,
)
