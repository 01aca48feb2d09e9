/*
 * Decides whether a numbered source group counts as shown: with no source selected, every
 * non-negative group does; otherwise a group counts only when its visible source's id is selected.
 */
package calvavo.features.hullmod

import calvavo.sources.ModSource

internal class ModSourceGroupVisible(
    private val state: HullModState,
    private val visible: List<ModSource>,
) : (Int) -> Boolean {
    // Group 0 is highlighted only when no source is selected; other groups map to visible[group - 1].
    override fun invoke(group: Int): Boolean = when {
        group == 0 -> state.selectedHullModSourceIds.isEmpty()
        // A group past the end of visible yields a null id to look up, and negative groups are
        // always false.
        group > 0 -> state.selectedHullModSourceIds.isEmpty() ||
            visible.getOrNull(group - 1)?.id in state.selectedHullModSourceIds
        else -> false
    }
}
