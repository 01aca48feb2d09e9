/*
 * Reports, when invoked, whether choice is currently selected within group, without caching the
 * result.
 */
package calvavo.features.picker

import calvavo.search.FilterSelection
import calvavo.search.Flag

internal class OptionSelectedCheck(
    private val group: List<Flag>,
    private val choice: Int,
) : () -> Boolean by { FilterSelection.optionSelected(group, choice) }
