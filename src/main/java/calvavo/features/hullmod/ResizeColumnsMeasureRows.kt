/*
 * Hands UiPerformance.measureRows the hullmod label, the NATIVE_REBUILD operation, a row-count
 * probe for the table and a closure that calls the dialog's updateTable.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.diagnostics.ui.UiPerformance

fun ResizeColumnsMeasureRows(dialog: UIPanelAPI, table: UIPanelAPI): () -> Any? {
    return {
        UiPerformance.measureRows(
            dialog,
            "hullmod",
            UiPerformance.Operation.NATIVE_REBUILD,
            ResizeColumnsRowCountProbe(table),
            ResizeColumnsUpdateTableProbe(dialog)
        )
    }
}
