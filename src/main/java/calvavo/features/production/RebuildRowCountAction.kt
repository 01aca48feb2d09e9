/*
 * Reports the table's row count under the key "rows", counting NativeTableAdapter.rows(table)
 * afresh on each run.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.game.ui.NativeTableAdapter

/** Reports the table's row count. */
internal class RebuildRowCountAction(
    private val table: UIPanelAPI
) : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> {
        // An empty table gives 0.
        return mapOf("rows" to NativeTableAdapter.rows(table).size)
    }
}
