/*
 * Supplies an engine spec's acceleration as a Float?, or null when no engine spec was given.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.ShipHullSpecAPI

internal class AccelerationProvider(private val engine: ShipHullSpecAPI.EngineSpecAPI?) : (() -> Float?) {
    override fun invoke(): Float? = engine?.acceleration
}
