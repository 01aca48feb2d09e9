/*
 * Builds the summary tooltip text from the same shared references at each call, so the text
 * reflects whatever selectedMods and visualSources hold at that moment.
 */
package calvavo.features.production

import kotlin.jvm.internal.Ref

private class SummaryTooltip(private val selectedMods: Ref.ObjectRef<Set<String>>, private val modCandidates: ProductionOrderSearch.ModCandidates, private val designGroups: List<ProductionOrderSourceTags.Group>, private val visualSources: Ref.ObjectRef<ProductionOrderSourceTags.Snapshot?>) : () -> String {
    override fun invoke(): String = ProductionOrderSourceView.summaryTooltip(selectedMods, modCandidates, designGroups, visualSources)
}
