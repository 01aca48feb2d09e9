/*
 * Casts the receiver to NativeEquipmentContext once, then forwards each field to its refitShip;
 * another receiver type fails at construction.
 */
package calvavo.features.picker

import com.fs.starfarer.api.combat.ShipAPI

private class RefitShipReference(receiver: Any) : (Any) -> ShipAPI? {
    private val provider = (receiver as NativeEquipmentContext)::refitShip
    override fun invoke(field: Any): ShipAPI? = provider(field)
}
