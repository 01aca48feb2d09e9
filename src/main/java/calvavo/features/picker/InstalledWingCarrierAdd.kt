/*
 * Predicate that adds each ship to the caller's set and returns true only when that ship was not
 * already present.
 */
package calvavo.features.picker

import com.fs.starfarer.api.combat.ShipAPI

/** Add only unique carrier identities to the set. */
internal class InstalledWingCarrierAdd(
    private val identities: MutableSet<ShipAPI>,
) : (ShipAPI) -> Boolean {
    override fun invoke(value: ShipAPI): Boolean {
        return identities.add(value)
    }
}
