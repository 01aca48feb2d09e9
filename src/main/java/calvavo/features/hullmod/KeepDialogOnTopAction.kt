/*
 * Action bound to one dialog that asks HullModUI to keep it on top.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

internal class KeepDialogOnTopAction(private val dialog: UIPanelAPI) : () -> Unit {
    override fun invoke() {
        HullModUI.keepDialogOnTop(dialog)
    }
}
