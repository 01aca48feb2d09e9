/*
 * Reports the current availability filter from the shared WeaponState, untyped, each time it is
 * called.
 */
package calvavo.features.picker

class AvailabilityGetter(val state: WeaponState) : () -> Any? {
    override fun invoke(): Any? = state.availability
}
