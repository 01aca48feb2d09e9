/*
 * Returns the first ship NativeEquipmentContext.refitShip finds among the roots, or null.
 */
package calvavo.features.picker

import com.fs.starfarer.api.combat.ShipAPI

internal class InstalledWingCarrier(
    private val roots: List<Any>,
) : () -> ShipAPI? {
    override fun invoke(): ShipAPI? = roots
        .asSequence()
        .mapNotNull(NativeEquipmentContext::refitShip)
        .firstOrNull()
}
