/*
 * When invoked, removes the wing from the deployed forces of the fleet manager for owner 1,
 * passing false to removeDeployed.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.CombatEngineAPI
import com.fs.starfarer.api.combat.FighterWingAPI

internal class TargetTestAirDefenseWingRemoval(
    private val engine: CombatEngineAPI,
    private val wing: FighterWingAPI,
) : () -> Unit {
    override fun invoke() {
        engine.getFleetManager(1).removeDeployed(wing, false)
    }
}
