package calvavo.features.picker

import kotlin.jvm.functions.Function0
import calvavo.search.Flag

/** Snapshot of a property group's flag states together with the ammo-recovery setting. */
internal class PropertyGroupEnabledStates(
    private val propertyGroups: List<List<Flag>>,
    private val index: Int,
    private val state: WeaponState,
) : Function0<Pair<List<Boolean>, AmmoRecoveryFilter>> {
    /** Read state for the property group containing the row. */
    override fun invoke(): Pair<List<Boolean>, AmmoRecoveryFilter> =
        propertyGroups[index / 2].map { it.isEnabled } to
            state.ammoRecovery
}
