/*
 * Reports whether the option one past the captured index is selected, so an index of 0 checks
 * option 1.
 */
package calvavo.features.picker

import calvavo.search.FilterSelection
import calvavo.search.Flag

private class NextOptionSelectedCheck(
    private val flags: List<Flag>,
    private val index: Int,
) : () -> Boolean {
    override fun invoke(): Boolean =
        FilterSelection.optionSelected(flags, index + 1)
}
