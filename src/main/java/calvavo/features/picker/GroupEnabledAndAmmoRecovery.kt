/*
 * Returns every flag's enabled state together with the current ammo recovery value, as one button
 * state key.
 */
package calvavo.features.picker

import calvavo.search.Flag

internal class GroupEnabledAndAmmoRecovery(
    private val group: List<Flag>,
    private val state: WeaponState,
) : () -> Pair<List<Boolean>, Boolean?> by {
    group.map { it.isEnabled } to state.ammoRecovery
}
