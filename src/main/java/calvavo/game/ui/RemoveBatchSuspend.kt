/*
 * A no-argument callback that invokes the bound suspend slot on its table.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.UIPanelAPI

internal class RemoveBatchSuspend(
    private val suspendSlot: GameAccess.MethodSlot,
    private val table: UIPanelAPI,
) : () -> Unit {
    override fun invoke() { suspendSlot.invoke(table) }
}
