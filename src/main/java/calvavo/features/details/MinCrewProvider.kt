/*
 * Supplies a hull's minimum crew, converted to Float to fit the provider type, or null when there
 * is no hull.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.ShipHullSpecAPI

internal class MinCrewProvider(private val hull: ShipHullSpecAPI?) : (() -> Float?) {
    override fun invoke(): Float? {
        return hull?.minCrew?.toFloat()
    }
}
