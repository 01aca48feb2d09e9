/*
 * Supplies a missile engine's acceleration on each call, or null when no engine spec is given.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.ShipHullSpecAPI

class MissileEngineAcceleration(private val missileEngine: ShipHullSpecAPI.EngineSpecAPI?) : () -> Float? {
    override fun invoke(): Float? {
        return missileEngine?.acceleration
    }
}
