/*
 * Syncs the old content's selection against the captured snapshot and the browser's mod filter,
 * and returns the map that syncSelection produces.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIPanelAPI

/** Syncs the old content's selection with the snapshot and the browser's mod filter. */
internal class SelectionFieldsSyncAction(
    private val old: ProductionOrderSourceView.Content,
    private val snapshot: ProductionOrderSourceTags.Snapshot,
    private val browser: UIPanelAPI
) : () -> Map<String, Any?> {
    override fun invoke(): Map<String, Any?> {
        // The mod filter is fetched when invoked, not captured at construction.
        return old.syncSelection(snapshot, ProductionOrderModFilter.get(browser))
    }
}
