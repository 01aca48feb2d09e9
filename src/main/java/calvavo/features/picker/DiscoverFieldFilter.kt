/*
 * Predicate keeping field slots for which isStatic returns false.
 */
package calvavo.features.picker

import calvavo.game.ui.GameAccess

internal object DiscoverFieldFilter : (GameAccess.FieldSlot) -> Boolean {
    override fun invoke(it: GameAccess.FieldSlot): Boolean = !it.isStatic
}
