/*
 * Supplies a hull's name, or null when no hull spec was given.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.ShipHullSpecAPI

internal class HullNameProvider(private val hull: ShipHullSpecAPI?) : (() -> String?) {
    override fun invoke(): String? = hull?.hullName
}
