/*
 * Click action for an advanced option: it selects choice within group, then normalizes ammo
 * recovery.
 */
package calvavo.features.picker

import calvavo.search.FilterSelection
import calvavo.search.Flag

internal class SelectOptionAction(
    private val group: List<Flag>,
    private val choice: Int,
    private val state: WeaponState,
) : () -> Unit by {
    FilterSelection.selectGroup(group, choice)
    /**
     * This runs after the selection, so it sees the updated flags.
     */
    state.normalizeAmmoRecovery()
}
