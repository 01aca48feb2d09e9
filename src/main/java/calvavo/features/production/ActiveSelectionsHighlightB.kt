/*
 * Supplies a row highlight that is selected only when activeSelections finds no current choice.
 * That call combines selected mods, mod candidates, design groups and the visual sources snapshot.
 */
package calvavo.features.production

import kotlin.jvm.internal.Ref

import calvavo.features.production.ProductionOrderSearch.ModCandidates
import calvavo.features.production.ProductionOrderSourceTags.Group
import calvavo.features.production.ProductionOrderSourceTags.Snapshot
import calvavo.ui.style.LunaTreeStyle
import calvavo.ui.style.LunaTreeStyle.Highlight

internal class ActiveSelectionsHighlightB(
    private val selectedMods: Ref.ObjectRef<Set<String>>,
    private val modCandidates: ModCandidates,
    private val designGroups: List<Group>,
    private val visualSources: Ref.ObjectRef<Snapshot>
) : () -> Highlight {
    override fun invoke(): Highlight {
        // Both refs are read at call time, so a selection made after the row was built switches
        // the highlight off on the next evaluation.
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
