/*
 * Builds a diagnostic map for one applied-damage event from the source weapon and ship, the
 * target, the owner's current run state and the damage result.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.CombatEntityAPI
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI

private class DamageAppliedDetails(
	private val sourceWeapon: WeaponAPI?,
	private val owner: TargetTestCombat,
	private val source: Any?,
	private val sourceShip: ShipAPI?,
	private val target: CombatEntityAPI,
	private val result: ApplyDamageResultAPI
) : () -> Map<String, Any?> {
	/**
	 * Values are computed on each call, so phase and round reflect the run at that moment.
	 * targetShip, targetHull and targetArmor are null when the target is not a ShipAPI. targetHp,
	 * targetArmor and shieldOverflow are stored as strings, while round and continuous keep their
	 * raw types.
	 */
	override fun invoke(): Map<String, Any?> = mapOf(
		"weapon" to sourceWeapon?.id,
		"testedWeapon" to owner.run.sample.weaponId,
		"sourceClass" to source?.javaClass?.name,
		"sourceShip" to sourceShip?.id,
		"targetClass" to target.javaClass.name,
		"targetShip" to (target as? ShipAPI)?.id,
		"targetHull" to (target as? ShipAPI)?.hullSpec?.hullId,
		"targetHp" to target.hitpoints.toString(),
		"targetArmor" to (target as? ShipAPI)?.armorGrid?.armorRating?.toString(),
		"phase" to owner.run.phase.name,
		"round" to owner.run.round,
		"damageType" to result.type?.name,
		"continuous" to result.isDps,
		"shieldOverflow" to result.overMaxDamageToShields.toString()
	)
}
