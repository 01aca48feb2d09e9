/*
 * Supplies a hull's flux capacity as a Float?, or null when no hull spec was given.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.ShipHullSpecAPI

internal class FluxCapacityProvider(private val hull: ShipHullSpecAPI?) : (() -> Float?) {
    override fun invoke(): Float? = hull?.fluxCapacity
}
