/*
 * Reads a missile engine's deceleration on each call, or null when no engine was given.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.ShipHullSpecAPI

class MissileEngineDeceleration(
    private val missileEngine: ShipHullSpecAPI.EngineSpecAPI?,
) : () -> Float? {
    override fun invoke(): Float? = missileEngine?.deceleration
}
