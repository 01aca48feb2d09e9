/*
 * Supplies a hull's flux dissipation as a Float?, or null when no hull spec was given.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.ShipHullSpecAPI

internal class FluxDissipationProvider(private val hull: ShipHullSpecAPI?) : (() -> Float?) {
    override fun invoke(): Float? = hull?.fluxDissipation
}
