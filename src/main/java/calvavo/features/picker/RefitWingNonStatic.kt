/*
 * Field filter that returns true for non-static fields, so reads cover only the panel's own state.
 */
package calvavo.features.picker

import calvavo.game.ui.GameAccess

/** Keep per-panel fields and drop static ones. */
internal object RefitWingNonStatic : (GameAccess.FieldSlot) -> Boolean {
    override fun invoke(slot: GameAccess.FieldSlot): Boolean {
        return !slot.isStatic
    }
}
