/*
 * Supplies the shield's flux cost per point of damage absorbed, reading it from the spec on each
 * call.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.ShipHullSpecAPI

internal class FluxPerDamageProvider(private val shield: ShipHullSpecAPI.ShieldSpecAPI) : (() -> Float?) {
    override fun invoke(): Float? = shield.fluxPerDamageAbsorbed
}
