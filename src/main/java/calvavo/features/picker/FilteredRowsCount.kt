/*
 * Reports how many wings passed filtering as a single-entry map under the filteredRows key.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.FighterWingSpecAPI

internal class FilteredRowsCount(
    private val matches: List<FighterWingSpecAPI>
) : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> = mapOf("filteredRows" to matches.size)
}
