/*
 * Runs the owner's cleanup against the combat engine and adds every failure it reports to the
 * shared TargetTestCleanup failures.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.CombatEngineAPI

internal class StopFailuresAction(
	private val cleanup: TargetTestCleanup,
	private val owner: TargetTestCombat,
	private val combat: CombatEngineAPI
) : () -> Unit {
	override fun invoke() {
		// addAll adds to the failures already collected rather than replacing them.
		cleanup.failures.addAll(owner.cleanup(this.combat).failures)
	}
}
