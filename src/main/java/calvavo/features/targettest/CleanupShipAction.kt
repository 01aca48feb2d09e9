/*
 * Runs the compatibility adapter's cleanup for one ship under the owner's current profile.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.ShipAPI

private class CleanupShipAction(
	private val adapter: TargetTestCompatibility.Adapter,
	private val owner: TargetTestCombat,
	private val ship: ShipAPI?
) : () -> Unit {
	override fun invoke() {
		adapter.cleanup(
			profile = owner.profile,
			ship = this.ship!!
		)
	}
}
