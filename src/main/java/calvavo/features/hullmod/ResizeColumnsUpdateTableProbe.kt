/*
 * Returns a closure that invokes the dialog's updateTable method by name and returns its result.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.game.ui.GameAccess

fun ResizeColumnsUpdateTableProbe(dialog: UIPanelAPI): () -> Any? {
    return {
        GameAccess.invoke(dialog, "updateTable")
    }
}
