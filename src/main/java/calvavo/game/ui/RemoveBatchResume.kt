/*
 * A no-argument callback that invokes the bound resume slot on its table.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.UIPanelAPI

internal class RemoveBatchResume(
    private val resumeSlot: GameAccess.MethodSlot,
    private val table: UIPanelAPI,
) : () -> Unit {
    override fun invoke() { resumeSlot.invoke(table) }
}
