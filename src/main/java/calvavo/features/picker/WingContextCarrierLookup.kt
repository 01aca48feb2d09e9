/*
 * Looks up the carrier ship for the picker's dialog, yielding null when none is resolved.
 */
package calvavo.features.picker

import com.fs.starfarer.api.combat.ShipAPI

internal class WingContextCarrierLookup(
    private val frame: NativePicker.Frame
) : () -> ShipAPI? {
    override fun invoke(): ShipAPI? = NativeEquipmentContext.wingCarrier(frame.dialog)
}
