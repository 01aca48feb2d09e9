/*
 * Invoking it calls CtrlState.uninstall for the held dialog panel.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.ui.input.CtrlState

private class CtrlStateUninstall(
    private val dialog: UIPanelAPI,
) : () -> Unit {

    override fun invoke() {
        CtrlState.uninstall(dialog)
    }
}
