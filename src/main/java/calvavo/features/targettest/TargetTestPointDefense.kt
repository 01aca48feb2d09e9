/*
 * Defines a hull mod under ID whose only effect, set once the ship exists, is the point-defense
 * flag on each weapon.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.BaseHullMod
import com.fs.starfarer.api.combat.ShipAPI

/** Marks every weapon on the ship as point defense. */
class TargetTestPointDefense : BaseHullMod() {
    companion object { const val ID = "calvavo_target_test_pd" }

    override fun applyEffectsAfterShipCreation(ship: ShipAPI, id: String) {
        ship.allWeapons.forEach { it.setPD(true) }
    }
}
