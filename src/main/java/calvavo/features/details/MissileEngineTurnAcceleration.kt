/*
 * Supplies a missile engine's turn acceleration on each call, or null when no engine spec is
 * given.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.ShipHullSpecAPI

class MissileEngineTurnAcceleration(private val missileEngine: ShipHullSpecAPI.EngineSpecAPI?) : () -> Float? {
    override fun invoke(): Float? {
        return missileEngine?.turnAcceleration
    }
}
