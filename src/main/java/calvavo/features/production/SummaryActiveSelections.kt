/*
 * Supplies the summary's active selections on demand by handing the shared references to
 * ProductionOrderSourceView.activeSelections; because the refs are read at each call, later writes
 * to selectedMods or visualSources show up without rebuilding this object.
 */
package calvavo.features.production

import kotlin.jvm.internal.Ref

private class SummaryActiveSelections(private val selectedMods: Ref.ObjectRef<Set<String>>, private val modCandidates: ProductionOrderSearch.ModCandidates, private val designGroups: List<ProductionOrderSourceTags.Group>, private val visualSources: Ref.ObjectRef<ProductionOrderSourceTags.Snapshot?>) : () -> List<String> {
    override fun invoke(): List<String> = ProductionOrderSourceView.activeSelections(selectedMods, modCandidates, designGroups, visualSources)
}
