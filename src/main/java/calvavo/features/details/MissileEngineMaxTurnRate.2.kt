/*
 * Reads a missile engine's max turn rate on each call, or null when no engine was given.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.ShipHullSpecAPI

class MissileEngineMaxTurnRate(
    private val missileEngine: ShipHullSpecAPI.EngineSpecAPI?,
) : () -> Float? {
    override fun invoke(): Float? = missileEngine?.maxTurnRate
}
