/*
 * Binds each type choice element to a HullModSidebarTypeHighlight, registered through the shared
 * visualGroups map, so its highlight is recomputed from HullModState.
 */
package calvavo.features.hullmod

import lunalib.lunaUI.elements.LunaElement
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.style.LunaTreeStyle

internal class HullModSidebarTypeChoice(
    private val typeChoices: List<String>,
    private val typeEntries: List<HullModSidebarBuilder.TagEntry>,
    private val state: HullModState,
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>
) : (Int, LunaElement) -> Unit {
    override fun invoke(
        index: Int,
        choiceElement: LunaElement
    ) {
        // indexOf returns -1 for an id missing from typeChoices, so choice becomes 0 in that case;
        // the first listed type gets 1.
        val choice = typeChoices.indexOf(typeEntries[index].id) + 1
        bindHighlight(
            visualGroups,
            choiceElement,
            null,
            HullModSidebarTypeHighlight(typeChoices, choice, state)
        )
    }
}
