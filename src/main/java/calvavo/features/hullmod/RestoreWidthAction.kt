/*
 * Undo action for the tags panel that puts back values held from before a change.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.game.ui.GameAccess
import calvavo.game.ui.setWidth

/** Restores the tags panel's stored width field and its previous width. */
internal class RestoreWidthAction(
    private val storedWidth: GameAccess.FieldSlot,
    private val tags: UIPanelAPI,
    private val oldStoredWidth: Any?,
    private val oldTagWidth: Float
) : () -> Unit {
    override fun invoke() {
        // The stored field is written back first, then the visible width is reset.
        storedWidth.set(tags, oldStoredWidth)
        setWidth(tags, oldTagWidth)
    }
}
