/*
 * Reads the state's ammoRecoveryEnabled flag afresh on every call.
 */
package calvavo.features.picker

internal class AmmoRecoveryEnabledProvider(
    private val state: WeaponState,
) : () -> Boolean by { state.ammoRecoveryEnabled }
