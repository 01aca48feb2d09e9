/*
 * Supplies a missile hull's hitpoints on each call, or null when no hull spec is given.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.ShipHullSpecAPI

class MissileHullHitpoints(private val missileHull: ShipHullSpecAPI?) : () -> Float? {
    override fun invoke(): Float? {
        return missileHull?.hitpoints
    }
}
