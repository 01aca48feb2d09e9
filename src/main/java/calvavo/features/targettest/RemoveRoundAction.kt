/*
 * Removes the current round's observer, shooter and target from combat through TargetTestCleanup.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.CombatEngineAPI

internal class RemoveRoundAction(
	private val cleanup: TargetTestCleanup,
	private val combat: CombatEngineAPI,
	private val owner: TargetTestCombat
) : () -> Unit {
	override fun invoke() {
		// All three are read from the owner when the action runs, so changes made after
		// construction are picked up.
		cleanup.removeRound(
			combat = this.combat,
			observer = owner.observer,
			shooter = owner.shooter,
			target = owner.target
		)
	}
}
