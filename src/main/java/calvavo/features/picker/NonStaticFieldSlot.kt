/*
 * Field filter that drops static fields, so only per-instance state of the object being read is
 * followed.
 */
package calvavo.features.picker

import calvavo.game.ui.GameAccess

/** Keep ordinary object fields, excluding static ones. */
internal object NonStaticFieldSlot : (GameAccess.FieldSlot) -> Boolean {
    override fun invoke(slot: GameAccess.FieldSlot): Boolean {
        return !slot.isStatic
    }
}
