/*
 * Reads a missile engine's max speed on each call, or null when no engine was given.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.ShipHullSpecAPI

class MissileEngineMaxSpeed(
    private val missileEngine: ShipHullSpecAPI.EngineSpecAPI?,
) : () -> Float? {
    override fun invoke(): Float? = missileEngine?.maxSpeed
}
