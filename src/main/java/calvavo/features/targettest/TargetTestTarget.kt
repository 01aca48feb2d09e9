/*
 * Lists the three target-test modes. Each mode fixes whether armor is zeroed and whether a shield
 * stays up, and carries the label key for its name. configure applies a mode to a ship once, and
 * TargetTestSustain.refill reuses the same flags.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.ShieldAPI
import com.fs.starfarer.api.combat.ShipAPI

internal enum class TargetTestTarget(
    val zeroArmor: Boolean,
    val shieldEnabled: Boolean,
    val labelKey: String,
) {
    STRUCTURE(zeroArmor = true, shieldEnabled = false, labelKey = "targetTest.target.structure"),
    ARMOR(zeroArmor = false, shieldEnabled = false, labelKey = "targetTest.target.armor"),
    SHIELD(zeroArmor = false, shieldEnabled = true, labelKey = "targetTest.target.shield");

    fun configure(ship: ShipAPI) {
        if (shieldEnabled) {
            // Throws IllegalStateException when a ship used as a SHIELD target has no shield.
            checkNotNull(ship.shield) { "Shield target has no shield" }.toggleOn()
        } else {
            ship.setShield(ShieldAPI.ShieldType.NONE, 0f, 1f, 0f)
        }
        if (zeroArmor) {
            with(ship.armorGrid) {
                for (x in grid.indices) {
                    for (y in grid[x].indices) {
                        setArmorValue(x, y, 0f)
                    }
                }
            }
        }
    }
}
