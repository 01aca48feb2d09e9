/*
 * Supplies a hull's hitpoints, or null when no hull spec was given.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.ShipHullSpecAPI

internal class HitpointsProvider(private val hull: ShipHullSpecAPI?) : (() -> Float?) {
    override fun invoke(): Float? = hull?.hitpoints
}
