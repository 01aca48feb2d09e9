/*
 * Supplies an engine spec's deceleration as a Float?, or null when no engine spec was given.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.ShipHullSpecAPI

internal class DecelerationProvider(private val engine: ShipHullSpecAPI.EngineSpecAPI?) : (() -> Float?) {
    override fun invoke(): Float? = engine?.deceleration
}
