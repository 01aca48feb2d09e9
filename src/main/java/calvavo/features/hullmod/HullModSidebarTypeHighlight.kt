/*
 * Computes the highlight for one type choice from the current selection. An empty selection set
 * counts every type as selected. The choice is the 1-based position built by
 * HullModSidebarTypeChoice.
 */
package calvavo.features.hullmod

import calvavo.search.FilterSelection
import calvavo.ui.style.LunaTreeStyle

internal class HullModSidebarTypeHighlight(
    private val typeChoices: List<String>,
    private val choice: Int,
    private val state: HullModState
) : () -> LunaTreeStyle.Highlight {
    override fun invoke(): LunaTreeStyle.Highlight =
        LunaTreeStyle.highlight(
            FilterSelection.groupOptionSelected(
                typeChoices.map { state.selectedHullModTypes.isEmpty() || it in state.selectedHullModTypes },
                choice
            )
        )
}
