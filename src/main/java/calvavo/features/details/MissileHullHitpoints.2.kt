/*
 * Reads the missile's hull hitpoints on each call, or null when it has no hull spec.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.MissileSpecAPI

class MissileHullHitpoints(
    private val missile: MissileSpecAPI,
) : () -> Float? {
    override fun invoke(): Float? = missile.hullSpec?.hitpoints
}
