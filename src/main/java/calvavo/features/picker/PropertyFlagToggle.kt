/*
 * On click, selects one flag inside a two-flag property group, then normalizes the ammo-recovery
 * state.
 */
package calvavo.features.picker

import kotlin.jvm.functions.Function0
import calvavo.search.FilterSelection
import calvavo.search.Flag

/** Click callback selecting a property flag within its group. */
internal class PropertyFlagToggle(
    private val propertyGroups: List<List<Flag>>,
    private val index: Int,
    private val state: WeaponState,
) : Function0<Unit> {
    /** Toggle the corresponding property flag. */
    override fun invoke() {
        // Rows map two per group, so index 5 picks group 2 and flag 1 within it.
        val group = propertyGroups[index / 2]
        FilterSelection.select(group, group[index % 2])
        state.normalizeAmmoRecovery()
    }
}
