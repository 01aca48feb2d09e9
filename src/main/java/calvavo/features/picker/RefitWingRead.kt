/*
 * Reads a field from the Refit panel passed at construction, and any Throwable from the read is
 * turned into a null result instead of propagating.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.game.ui.GameAccess

/** Read each declared field from one active Refit panel. */
internal class RefitWingRead(
    private val refitPanel: UIPanelAPI,
) : (GameAccess.FieldSlot) -> Any? {
    override fun invoke(slot: GameAccess.FieldSlot): Any? {
        return try {
            slot.get(refitPanel)
        } catch (_: Throwable) {
            null
        }
    }
}
