/*
 * Supplies a missile engine's maximum speed on each call, or null when no engine spec is given.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.ShipHullSpecAPI

class MissileEngineMaxSpeed(private val missileEngine: ShipHullSpecAPI.EngineSpecAPI?) : () -> Float? {
    override fun invoke(): Float? {
        return missileEngine?.maxSpeed
    }
}
