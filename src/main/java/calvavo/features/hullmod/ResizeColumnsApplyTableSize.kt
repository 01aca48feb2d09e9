/*
 * Returns a closure that widens or narrows the table content to the new width, then moves the
 * viewport height from the original height to the table's current height.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.game.ui.NativeTableAdapter
import calvavo.game.ui.getHeight

fun ResizeColumnsApplyTableSize(table: UIPanelAPI, originalTableWidth: Float, newTableWidth: Float, originalTableHeight: Float): () -> Unit {
    return {
        NativeTableAdapter.resizeContentWidth(table, originalTableWidth, newTableWidth)
        NativeTableAdapter.resizeViewportHeight(table, originalTableHeight, table.getHeight())
    }
}
