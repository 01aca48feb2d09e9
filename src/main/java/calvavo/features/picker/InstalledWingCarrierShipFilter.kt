/*
 * Predicate that passes a value only when it is a ShipAPI and rejects every other type.
 */
package calvavo.features.picker

import com.fs.starfarer.api.combat.ShipAPI

/** Keep only runtime carrier objects from reflected ships/members. */
internal object InstalledWingCarrierShipFilter : (Any) -> Boolean {
    override fun invoke(value: Any): Boolean {
        return value is ShipAPI
    }
}
