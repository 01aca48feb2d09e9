/*
 * Wraps HullModUI.maintainGroupInstallControl for the captured core UI, dialog and table in a
 * reusable closure.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

fun ResizeColumnsMaintainGroupInstallOne(coreUI: UIPanelAPI, dialog: UIPanelAPI, table: UIPanelAPI): () -> Unit {
    return {
        HullModUI.maintainGroupInstallControl(coreUI, dialog, table)
    }
}
