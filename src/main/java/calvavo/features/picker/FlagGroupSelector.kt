/*
 * Selects the flag group option at the given index through FilterSelection.selectGroup.
 */
package calvavo.features.picker

import calvavo.search.FilterSelection
import calvavo.search.Flag

private class FlagGroupSelector(
    private val flags: List<Flag>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        FilterSelection.selectGroup(flags, index)
    }
}
