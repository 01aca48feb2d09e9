/*
 * Supplies a shield spec's phase cost on demand, as a zero-argument function returning Float?.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.ShipHullSpecAPI

internal class PhaseCostProvider(private val shield: ShipHullSpecAPI.ShieldSpecAPI) : (() -> Float?) {
    override fun invoke(): Float? = shield.phaseCost
}
