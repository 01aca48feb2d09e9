/*
 * Computes the weapon ordering for already filtered matches by passing them, the picker state,
 * selection groups and any value ranks to PickerOrdering.evaluateWeapons.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.WeaponSpecAPI
import calvavo.compatibility.ValueBordersIntegration
import calvavo.search.SelectionEngine

internal class EvaluateWeaponOrder(
    private val state: WeaponState,
    private val matches: List<WeaponSpecAPI>,
    private val groups: SelectionEngine.Groups
) : () -> PickerOrdering.WeaponOrder {
    override fun invoke(): PickerOrdering.WeaponOrder {
        // Ranks are computed only in VALUE_BORDERS sort mode; any other mode passes an empty map
        // and skips the ranking work.
        val value = if (state.sortMode == WeaponSortMode.VALUE_BORDERS) {
            ValueBordersIntegration.ranks(matches)
        } else {
            emptyMap()
        }
        return PickerOrdering.evaluateWeapons(
            matches,
            state,
            groups,
            value
        )
    }
}
