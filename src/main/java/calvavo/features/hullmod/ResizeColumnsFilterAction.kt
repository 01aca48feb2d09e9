/*
 * Returns a closure that reruns HullModUI.filterHullmods on the captured dialog and table.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

fun ResizeColumnsFilterAction(dialog: UIPanelAPI, table: UIPanelAPI): () -> Unit {
    return {
        HullModUI.filterHullmods(dialog, table)
    }
}
