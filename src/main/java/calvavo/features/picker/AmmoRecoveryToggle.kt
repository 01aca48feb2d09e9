/*
 * Click action for an ammo recovery option: index 0 stands for true, and any other index stands
 * for false.
 */
package calvavo.features.picker

internal class AmmoRecoveryToggle(
    private val index: Int,
    private val state: WeaponState,
) : () -> Unit by {
    val value = index == 0
    // Choosing the option that is already active clears the filter.
    state.ammoRecovery = if (value == state.ammoRecovery) null else value
}
