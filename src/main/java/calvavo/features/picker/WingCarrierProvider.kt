/*
 * Returns the carrier ship NativeEquipmentContext finds for the held dialog, or null when none is
 * given.
 */
package calvavo.features.picker

import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.ui.UIPanelAPI

private class WingCarrierProvider(
    private val dialog: UIPanelAPI,
) : () -> ShipAPI? {

    override fun invoke(): ShipAPI? {
        return NativeEquipmentContext.wingCarrier(dialog)
    }
}
