/*
 * Behaves like ResizeColumnsMaintainGroupInstallOne: a closure calling
 * HullModUI.maintainGroupInstallControl with the captured core UI, dialog and table.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

fun ResizeColumnsMaintainGroupInstallTwo(coreUI: UIPanelAPI, dialog: UIPanelAPI, table: UIPanelAPI): () -> Unit {
    return {
        HullModUI.maintainGroupInstallControl(coreUI, dialog, table)
    }
}
