/*
 * Supplies a missile engine's maximum turn rate, or null when no engine spec is given.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.ShipHullSpecAPI

class MissileEngineMaxTurnRate(private val missileEngine: ShipHullSpecAPI.EngineSpecAPI?) : () -> Float? {
    override fun invoke(): Float? {
        return missileEngine?.maxTurnRate
    }
}
