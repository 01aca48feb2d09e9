/*
 * Reports whether option 0 of the flag group is currently selected.
 */
package calvavo.features.picker

import calvavo.search.FilterSelection
import calvavo.search.Flag

private class FirstOptionSelectedCheck(
    private val flags: List<Flag>,
) : () -> Boolean {
    override fun invoke(): Boolean =
        FilterSelection.optionSelected(flags, 0)
}
