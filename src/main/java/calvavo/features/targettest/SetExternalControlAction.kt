/*
 * Sets whether the combat viewport is under external control, using the flag captured at
 * construction.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.CombatEngineAPI

private class SetExternalControlAction(
	private val combat: CombatEngineAPI,
	private val external: Boolean
) : () -> Unit {
	override fun invoke() {
		combat.viewport.isExternalControl = this.external
	}
}
