/*
 * Keeps only the candidate weapon specs that SelectionEngine accepts under the picker's current
 * criteria and the given groups.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.WeaponSpecAPI
import calvavo.features.filtering.FeatureSelection
import calvavo.search.SelectionEngine
import calvavo.search.WeaponSelectionCriteria

private class MatchesFilter(
    private val state: WeaponState,
    private val specs: List<WeaponSpecAPI>,
    private val groups: SelectionEngine.Groups
) : () -> List<WeaponSpecAPI> {
    override fun invoke(): List<WeaponSpecAPI> {
        // Criteria are snapshotted once before the loop, so every spec is judged against the same
        // state.
        val criteria: WeaponSelectionCriteria = FeatureSelection.snapshot(state)
        return specs.filter { spec ->
            SelectionEngine.accepts(
                spec,
                criteria,
                groups = groups
            )
        }
    }
}
