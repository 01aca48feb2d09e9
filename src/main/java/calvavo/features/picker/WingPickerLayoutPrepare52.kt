/*
 * Handles a click on crew option index by passing every crew flag and the clicked one to
 * FilterSelection.select. An index outside the list throws.
 */
package calvavo.features.picker

import calvavo.search.FilterSelection
import calvavo.search.Flag

internal class WingPickerLayoutPrepare52(
    private val crewFlags: List<Pair<Flag, String>>
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        FilterSelection.select(crewFlags.map { it.first }, crewFlags[index].first)
    }
}
