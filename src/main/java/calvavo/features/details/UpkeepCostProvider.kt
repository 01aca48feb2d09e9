/*
 * Supplies a shield spec's upkeep cost as a zero-argument function, reading it fresh on each call.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.ShipHullSpecAPI

internal class UpkeepCostProvider(private val shield: ShipHullSpecAPI.ShieldSpecAPI) : (() -> Float?) {
    override fun invoke(): Float? = shield.upkeepCost
}
