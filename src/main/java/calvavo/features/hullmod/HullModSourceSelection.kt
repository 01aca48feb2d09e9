/*
 * Keeps the mod-source and design selections of a HullModState consistent with the chosen
 * selection mode. selectMod and selectDesign each pass the current set, the clicked entries, the
 * full list and whether the other facet has anything selected to SourceSelection.choose, then
 * store the result. In EXCLUSIVE mode they then empty the other facet, and normalize repairs a
 * state where both facets are filled.
 */
package calvavo.features.hullmod

import calvavo.sources.HullModSourceSelectionMode
import calvavo.sources.HullModSourceView
import calvavo.sources.SourceSelection

internal object HullModSourceSelection {
    fun normalize(
        state: HullModState,
        mode: HullModSourceSelectionMode,
    ) {
        if (mode != HullModSourceSelectionMode.EXCLUSIVE ||
            state.selectedHullModSourceIds.isEmpty() ||
            state.selectedHullModDesigns.isEmpty()
        ) {
            return
        }
        // The facet matching the current browse view survives: the MOD view keeps source ids, and
        // any other view keeps designs.
        if (state.sourceBrowse.view == HullModSourceView.MOD) {
            state.selectedHullModDesigns = emptySet()
        } else {
            state.selectedHullModSourceIds = emptySet()
        }
    }

    fun selectMod(
        state: HullModState,
        sources: List<String>,
        choice: Int,
        multi: Boolean,
        mode: HullModSourceSelectionMode,
    ) {
        // Choice 0 stands for no single source and yields an empty click set, while 1..size are
        // offset by one, so choice 2 picks sources[1].
        require(choice in 0..sources.size)
        state.selectedHullModSourceIds = SourceSelection.choose(
            current = state.selectedHullModSourceIds,
            clicked = choice.takeIf { it != 0 }?.let { setOf(sources[it - 1]) }.orEmpty(),
            multi = multi,
            mode = mode,
            allIds = sources.takeIf { mode == HullModSourceSelectionMode.COMBINED }?.toSet().orEmpty(),
            oppositeActive = state.selectedHullModDesigns.isNotEmpty(),
        )
        // Emptying designs after choose keeps only one facet filled in EXCLUSIVE mode.
        if (mode == HullModSourceSelectionMode.EXCLUSIVE) {
            state.selectedHullModDesigns = emptySet()
        }
    }

    fun selectDesign(
        state: HullModState,
        designs: List<String>,
        choices: Set<Int>,
        multi: Boolean,
        mode: HullModSourceSelectionMode,
    ) {
        // Design choices are direct indices with no offset, and unlike selectMod the full set is
        // always every design.
        require(choices.all { it in designs.indices })
        state.selectedHullModDesigns = SourceSelection.choose(
            current = state.selectedHullModDesigns,
            clicked = choices.mapTo(linkedSetOf()) { designs[it] },
            multi = multi,
            mode = mode,
            allIds = designs.toSet(),
            oppositeActive = state.selectedHullModSourceIds.isNotEmpty(),
        )
        if (mode == HullModSourceSelectionMode.EXCLUSIVE) {
            state.selectedHullModSourceIds = emptySet()
        }
    }
}
