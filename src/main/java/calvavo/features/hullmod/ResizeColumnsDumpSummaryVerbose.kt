/*
 * Returns a closure that calls HullModUI.dumpLayoutSummary for dialog, table and header with the
 * flag true.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

fun ResizeColumnsDumpSummaryVerbose(dialog: UIPanelAPI, table: UIPanelAPI, header: Any): () -> Unit {
    return {
        HullModUI.dumpLayoutSummary(dialog, table, header, true)
    }
}
