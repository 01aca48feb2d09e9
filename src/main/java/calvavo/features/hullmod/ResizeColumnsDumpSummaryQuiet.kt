/*
 * Returns a closure that calls HullModUI.dumpLayoutSummary for dialog, table and header with the
 * flag false.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

fun ResizeColumnsDumpSummaryQuiet(dialog: UIPanelAPI, table: UIPanelAPI, header: Any): () -> Unit {
    return {
        HullModUI.dumpLayoutSummary(dialog, table, header, false)
    }
}
