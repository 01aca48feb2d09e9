/*
 * True when no recovery filter is set, or when it equals this option (index 0 meaning true).
 */
package calvavo.features.picker

internal class AmmoRecoveryMatches(
    private val state: WeaponState,
    private val index: Int,
) : () -> Boolean by {
    state.ammoRecovery == null || state.ammoRecovery == (index == 0)
}
