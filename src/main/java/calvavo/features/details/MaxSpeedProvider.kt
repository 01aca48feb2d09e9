/*
 * Supplies an engine spec's maximum speed, or null when no engine spec was given.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.ShipHullSpecAPI

internal class MaxSpeedProvider(private val engine: ShipHullSpecAPI.EngineSpecAPI?) : (() -> Float?) {
    override fun invoke(): Float? = engine?.maxSpeed
}
