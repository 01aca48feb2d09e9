/*
 * Applies a new source snapshot and mod set to the shared references, refreshes the summary
 * caption and selection highlights, then returns the resulting state as a map keyed by name.
 */
package calvavo.features.production

import kotlin.jvm.internal.Ref
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.controls.SourceBrowserPresentation
import calvavo.ui.style.LunaTreeStyle

private class SyncSelectionHandler(private val visualSources: Ref.ObjectRef<ProductionOrderSourceTags.Snapshot?>, private val selectedMods: Ref.ObjectRef<Set<String>>, private val summary: SourceBrowserPresentation.Caption, private val selectionVisuals: SelectionVisualGroup<LunaTreeStyle.Highlight>, private val designGroups: List<ProductionOrderSourceTags.Group>) : (ProductionOrderSourceTags.Snapshot, Set<String>) -> Map<String, Collection<String>> {
    override fun invoke(snapshot: ProductionOrderSourceTags.Snapshot, mods: Set<String>): Map<String, Collection<String>> {
        // Both refs are written before the syncs and before selectedDesigns, which reads
        // visualSources, so everything afterwards sees the new snapshot rather than the previous
        // one.
        visualSources.element = snapshot
        selectedMods.element = mods
        summary.sync()
        selectionVisuals.sync()
        // The map carries the designs chosen under the snapshot just stored and the mod set just
        // stored, under the keys currentSourceSelection and selectedMods.
        return mapOf("currentSourceSelection" to ProductionOrderSourceView.selectedDesigns(designGroups, visualSources), "selectedMods" to selectedMods.element)
    }
}
