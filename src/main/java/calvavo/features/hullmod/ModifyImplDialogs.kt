/*
 * Supplies the dialogs that HullModUI finds for the bound core UI, looked up anew on each call.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

internal class ModifyImplDialogs(private val coreUI: UIPanelAPI) : () -> List<UIPanelAPI> {
    override fun invoke(): List<UIPanelAPI> = HullModUI.dialogsFor(coreUI)
}
