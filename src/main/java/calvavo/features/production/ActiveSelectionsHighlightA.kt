/*
 * Supplies a tree row's highlight from activeSelections. That call combines the selected mod ids,
 * mod candidates, design groups and the visual sources snapshot. The refs are reread on every
 * call, so the highlight follows later selection changes.
 */
package calvavo.features.production

import kotlin.jvm.internal.Ref

import calvavo.features.production.ProductionOrderSearch.ModCandidates
import calvavo.features.production.ProductionOrderSourceTags.Group
import calvavo.features.production.ProductionOrderSourceTags.Snapshot
import calvavo.ui.style.LunaTreeStyle
import calvavo.ui.style.LunaTreeStyle.Highlight

internal class ActiveSelectionsHighlightA(
    private val selectedMods: Ref.ObjectRef<Set<String>>,
    private val modCandidates: ModCandidates,
    private val designGroups: List<Group>,
    private val visualSources: Ref.ObjectRef<Snapshot>
) : () -> Highlight {
    override fun invoke(): Highlight {
        // The row shows as selected only when activeSelections is empty, so any active choice
        // turns the highlight off.
        return LunaTreeStyle.highlight(
            selected = activeSelections(
                selectedMods,
                modCandidates,
                designGroups,
                visualSources
            ).isEmpty()
        )
    }
}
