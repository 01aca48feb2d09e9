/*
 * Field filter that drops static fields, so that only the values held by the specific display
 * instance are read.
 */
package calvavo.features.picker

import calvavo.game.ui.GameAccess

/** Keep ordinary display-object fields, excluding static ones. */
internal object RefitWeaponSlotNonStatic : (GameAccess.FieldSlot) -> Boolean {
    override fun invoke(slot: GameAccess.FieldSlot): Boolean {
        return !slot.isStatic
    }
}
