/*
 * Holds the current item snapshot and an index of its cards by key. It decides whether an incoming
 * snapshot is applied, unchanged or stale, and carries the scroll anchor across applied updates.
 * Actions are accepted only when they match the exact dataset and revision held. Anchors convert
 * between pixel offsets and a key plus relative offset through a MeasuredItemGrid.
 */
package calvavo.ui.controls

import calvavo.api.ui.ItemAction
import calvavo.api.ui.ItemActionKind
import calvavo.api.ui.ItemCard
import calvavo.api.ui.ItemScrollState
import calvavo.api.ui.ItemSnapshot
import calvavo.api.ui.ItemTable
import calvavo.api.ui.UiUpdateStatus
import calvavo.ui.layout.MeasuredItemGrid

internal class ItemCollectionModel(initial: ItemSnapshot) {
    var snapshot = initial
        private set
    private var entries = initial.items.associateBy { it.key }

    fun entry(key: String): ItemCard? = entries[key]

    fun update(next: ItemSnapshot, anchor: ItemScrollState?): Pair<UiUpdateStatus, ItemScrollState?> {
        val old = snapshot
        // A same-revision snapshot with identical card visuals is unchanged; any other non-newer one is stale.
        if (next.datasetId == old.datasetId && next.revision <= old.revision) {
            // Cards are compared pairwise by position, so reordering equal cards still counts as a
            // difference and reports STALE.
            val same = next.revision == old.revision && next.items.size == old.items.size &&
                next.items.zip(old.items).all { (a, b) ->
                    a.appearance(b) && a.selected == b.selected && a.enabled == b.enabled
                }
            return (if (same) UiUpdateStatus.UNCHANGED else UiUpdateStatus.STALE) to anchor
        }
        // A different dataset drops the anchor, so offset later returns 0 and the view starts at
        // the top.
        val datasetChanged = next.datasetId != old.datasetId
        val scroll = if (datasetChanged) null else anchor?.let { r ->
            val keys = next.items.map { it.key }.toSet()
            // If the anchored key is gone, the search runs forward from its old position, then
            // backward, then falls back to the new first item. For example, old [a,b,c] anchored
            // at b with next [a,c] yields c.
            val key = r.key?.takeIf { it in keys } ?: run {
                // An anchor key missing from the old list gives -1 here, which is coerced to 0, so
                // the search starts at the front.
                val oldIndex = old.items.indexOfFirst { it.key == r.key }.coerceAtLeast(0)
                old.items.drop(oldIndex).firstOrNull { it.key in keys }?.key
                    ?: old.items.take(oldIndex).lastOrNull { it.key in keys }?.key
                    ?: next.items.firstOrNull()?.key
            }
            ItemScrollState(next.datasetId, key, r.relativeOffset)
        }
        snapshot = next
        entries = next.items.associateBy { it.key }
        return UiUpdateStatus.APPLIED to scroll
    }

    /**
     * Column activation needs a shown header and an enabled column with the action's key. Every
     * other kind needs an enabled card.
     */
    fun accepts(action: ItemAction, table: ItemTable? = null): Boolean =
        action.datasetId == snapshot.datasetId && action.revision == snapshot.revision &&
            if (action.kind == ItemActionKind.COLUMN_ACTIVATE)
                table?.appearance?.showHeader == true && table.columns.any { it.id == action.key && it.enabled }
            else entries[action.key]?.enabled == true

    fun anchor(offset: Float, grid: MeasuredItemGrid): ItemScrollState {
        // Negative or non-finite offsets throw IllegalArgumentException.
        require(offset.isFinite() && offset >= 0f)
        return ItemScrollState(snapshot.datasetId, snapshot.items.getOrNull(grid.firstIndex(offset))?.key,
            grid.relativeOffset(offset))
    }

    fun offset(anchor: ItemScrollState?, grid: MeasuredItemGrid): Float {
        if (anchor == null || anchor.datasetId != snapshot.datasetId) return 0f
        // A key not in the snapshot maps to index 0.
        val index = snapshot.items.indexOfFirst { it.key == anchor.key }.coerceAtLeast(0)
        return grid.offset(index, anchor.relativeOffset)
    }
}
