/*
 * Stores the latest snapshot in a shared reference cell, then resyncs every selection visual group
 * and reports the keys whose sync returned true.
 */
package calvavo.features.production

import kotlin.jvm.internal.Ref
import calvavo.ui.controls.SelectionVisualGroup

/** Stores the snapshot, syncs every visual group and returns the keys whose sync reported true. */
internal class SyncSelectionGroupsAction(
    private val visualSources: Ref.ObjectRef<ProductionOrderSourceTags.Snapshot>,
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<Pair<Boolean, Boolean>>>
) : (ProductionOrderSourceTags.Snapshot) -> List<String> {
    override fun invoke(sources: ProductionOrderSourceTags.Snapshot): List<String> {
        // The snapshot is stored before any sync runs, so a group reading this reference during
        // sync sees the new value.
        visualSources.element = sources
        // filterValues calls sync on every group, and the LinkedHashMap keeps insertion order. For
        // example, groups a, b, c returning false, true, true give [b, c].
        return visualGroups.filterValues { group -> group.sync() }.keys.toList()
    }
}
