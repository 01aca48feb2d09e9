/*
 * Acts as a damage listener that tells the owner a damage event has started for this ship, passing
 * along the hit entity and source. It never changes the incoming damage.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.CombatEntityAPI
import com.fs.starfarer.api.combat.DamageAPI
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier

import org.lwjgl.util.vector.Vector2f

internal class DamageTakenRecorder(
	private val owner: TargetTestCombat,
	private val ship: ShipAPI?
) : DamageTakenModifier {
	override fun modifyDamageTaken(
		param: Any?,
		target: CombatEntityAPI?,
		damage: DamageAPI,
		point: Vector2f?,
		shieldHit: Boolean
	): String? {
		// ship must be non-null when damage arrives, or this throws NullPointerException; target
		// and param are passed on as given and may be null.
		owner.recordDamageStart(ship!!, target, param)
		return null
	}
}
