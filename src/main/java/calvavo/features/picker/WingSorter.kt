/*
 * Orders the matched wings by wing state and selection groups, deferring the sort until invoked.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.FighterWingSpecAPI
import calvavo.search.SelectionEngine

internal class WingSorter(
    private val matches: List<FighterWingSpecAPI>,
    private val thisRun: PickerIntegration,
    private val groups: SelectionEngine.Groups
) : () -> List<FighterWingSpecAPI> {
    /**
     * Wing state is read from the given PickerIntegration at call time, so later changes to it are
     * reflected.
     */
    override fun invoke(): List<FighterWingSpecAPI> = PickerOrdering.sortWings(matches, thisRun.wingState, groups)
}
