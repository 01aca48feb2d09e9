/*
 * Removes a deployed fighter wing from combat when invoked, through the fleet manager that belongs
 * to the original ship's side.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.CombatEngineAPI
import com.fs.starfarer.api.combat.FighterWingAPI
import com.fs.starfarer.api.combat.ShipAPI

private class RemoveDeployedWingAction(
	private val combat: CombatEngineAPI,
	private val original: ShipAPI,
	private val wing: FighterWingAPI
) : () -> Unit {
	override fun invoke() {
		// The fleet manager is looked up from the ship's owner at call time, not when the action
		// is built.
		combat.getFleetManager(original.owner).removeDeployed(this.wing, false)
	}
}
