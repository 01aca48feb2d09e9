/*
 * Callback that invokes the remove-selected slot on the table, passing the captured selection.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.UIPanelAPI

internal class RemoveBatchRemoveSelected(
    private val removeSelected: GameAccess.MethodSlot?,
    private val table: UIPanelAPI,
    private val selected: Any?,
) : () -> Unit {
    /**
     * A null slot throws here.
     */
    override fun invoke() { removeSelected!!.invoke(table, selected) }
}
