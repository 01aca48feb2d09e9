/*
 * Removes the owner's auxiliary entities from combat through TargetTestCleanup.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.CombatEngineAPI

internal class RemoveAuxiliariesAction(
	private val cleanup: TargetTestCleanup,
	private val combat: CombatEngineAPI,
	private val owner: TargetTestCombat
) : () -> Unit {
	override fun invoke() {
		// Auxiliaries are gathered only while a shooter exists; with no shooter an empty
		// collection is passed, so removeAuxiliaries still runs but has nothing to remove.
		val auxiliaries = owner.shooter?.let {
			owner.auxiliaries(this.combat)
		}.orEmpty()
		cleanup.removeAuxiliaries(
			combat = this.combat,
			auxiliaries = auxiliaries
		)
	}
}
