/*
 * Supplies a hull's armor rating as a Float?, or null when no hull spec was given.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.ShipHullSpecAPI

internal class ArmorRatingProvider(private val hull: ShipHullSpecAPI?) : (() -> Float?) {
    override fun invoke(): Float? = hull?.armorRating
}
