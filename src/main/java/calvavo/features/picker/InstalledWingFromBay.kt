/*
 * Reads the wing fitted in the given bay of the carrier's variant and pairs it with the carrier.
 */
package calvavo.features.picker

import com.fs.starfarer.api.combat.ShipAPI

internal class InstalledWingFromBay(
    private val carrier: ShipAPI,
    private val bay: Int?,
) : () -> NativeEquipmentContext.InstalledWing? {
    /**
     * A null bay throws at bay!!, so it and any other failure yield null.
     */
    override fun invoke(): NativeEquipmentContext.InstalledWing? = runCatching {
        carrier.variant
            .getWing(bay!!)
            ?.let { wing -> NativeEquipmentContext.InstalledWing(wing, carrier) }
    }.getOrNull()
}
