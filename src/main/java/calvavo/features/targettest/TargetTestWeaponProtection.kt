/*
 * Makes a test ship ignore weapon hits. install multiplies weapon damage taken, EMP damage taken
 * and both malfunction chances by zero. It also adds a listener that multiplies every incoming
 * hit's damage by zero.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.CombatEntityAPI
import com.fs.starfarer.api.combat.DamageAPI
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier

import org.lwjgl.util.vector.Vector2f

/** Makes a test ship immune to weapon damage, EMP damage and malfunctions. */
internal object TargetTestWeaponProtection {
    /**
     * Every modifier here uses this one id, so each stat holds a single entry under it.
     */
    private const val ID = "calvavo-test-weapon-protection"

    /** Installs the damage listener and the stat modifiers on [ship]. */
    fun install(ship: ShipAPI) {
        ship.addListener(ImpactProtection())
        ship.mutableStats.weaponDamageTakenMult.modifyMult(ID, 0f)
        ship.mutableStats.empDamageTakenMult.modifyMult(ID, 0f)
        ship.mutableStats.weaponMalfunctionChance.modifyMult(ID, 0f)
        ship.mutableStats.criticalMalfunctionChance.modifyMult(ID, 0f)
    }

    class ImpactProtection : DamageTakenModifier {
        override fun modifyDamageTaken(
            param: Any?,
            target: CombatEntityAPI?,
            damage: DamageAPI,
            point: Vector2f?,
            shieldHit: Boolean,
        ): String {
            // Zeroes the damage of each hit, shield hits included, on top of the stat multipliers.
            // The returned id names this change.
            damage.modifier.modifyMult(ID, 0f)
            return ID
        }
    }
}
