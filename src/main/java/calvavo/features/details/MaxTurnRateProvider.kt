/*
 * Supplies an engine spec's maximum turn rate, or null when no engine spec was given.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.ShipHullSpecAPI

internal class MaxTurnRateProvider(private val engine: ShipHullSpecAPI.EngineSpecAPI?) : (() -> Float?) {
    override fun invoke(): Float? = engine?.maxTurnRate
}
