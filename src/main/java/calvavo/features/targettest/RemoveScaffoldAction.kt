/*
 * Removes a scaffold ship from combat and fails at once if it stays in play.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.CombatEngineAPI
import com.fs.starfarer.api.combat.ShipAPI

private class RemoveScaffoldAction(
	private val combat: CombatEngineAPI,
	private val ship: ShipAPI
) : () -> Unit {
	override fun invoke() {
		combat.removeEntity(this.ship)
		// check throws IllegalStateException when removal did not take effect, so a lingering
		// scaffold shows up as an error.
		check(!combat.isEntityInPlay(this.ship)) {
			"Scaffold entity remains in play"
		}
	}
}
