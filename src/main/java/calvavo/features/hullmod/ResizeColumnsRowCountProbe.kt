/*
 * Returns a closure that reads the table's current row count through NativeTableAdapter, which may
 * be null.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.game.ui.NativeTableAdapter

fun ResizeColumnsRowCountProbe(table: UIPanelAPI): () -> Int? {
    return {
        NativeTableAdapter.rowCount(table)
    }
}
