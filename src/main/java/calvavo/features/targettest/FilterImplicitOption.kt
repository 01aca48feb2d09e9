/*
 * Tells whether the option at an index counts as implicitly selected, judged from the flags'
 * enabled states as read on each call.
 */
package calvavo.features.targettest

import calvavo.search.FilterSelection
import calvavo.search.Flag

internal class FilterImplicitOption(
        private val flags: List<Flag>
) : (Int) -> Boolean {
    override fun invoke(index: Int): Boolean =
            FilterSelection.implicitOptionSelected(flags.map(Flag::isEnabled), index)
}
