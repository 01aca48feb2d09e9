/*
 * Invalidates the overlay rows, then reports whether the table's row signature differs from the
 * one stored for this header, true when none is stored.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

fun ResizeColumnsRowsChanged(header: Any, table: UIPanelAPI): () -> Boolean {
    return {
        HullModMarkOverlay.invalidateRows()
        val appliedSignature = HullModUI.appliedRows[header]
        val currentSignature = HullModUI.rowSignature(table)
        appliedSignature == null || appliedSignature != currentSignature
    }
}
