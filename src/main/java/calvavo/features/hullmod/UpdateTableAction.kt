/*
 * Action that calls the dialog's updateTable method by name through GameAccess each time it runs.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.game.ui.GameAccess

internal class UpdateTableAction(
    private val dialog: UIPanelAPI
) : () -> Unit {
    override fun invoke() {
        GameAccess.invoke(dialog, "updateTable")
    }
}
