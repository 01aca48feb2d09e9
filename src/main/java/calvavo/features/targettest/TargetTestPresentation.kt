/*
 * Strips the zero-flux boost from a ship with stat modifiers tagged by ID.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.ShipAPI

internal object TargetTestPresentation {
    private const val ID = "calvavo-target-quiet"

    fun quiet(ship: ShipAPI) {
        val stats = ship.mutableStats
        // Adding -1 minus the base brings the level to -1 whatever the base, e.g. base 0.02 gets
        // -1.02.
        stats.zeroFluxMinimumFluxLevel.modifyFlat(ID, -1f - stats.zeroFluxMinimumFluxLevel.baseValue)
        stats.allowZeroFluxAtAnyLevel.modifyMult(ID, 0f)
        stats.zeroFluxSpeedBoost.modifyMult(ID, 0f)
    }
}
