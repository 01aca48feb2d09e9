/*
 * Zeroes a ship's hull damage, requires it untargetable, and names targeting choices that break
 * that isolation.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.ShipAPI

internal object TargetTestTargetIsolation {
    const val ID = "calvavo-incoming-isolation"

    fun isolate(ship: ShipAPI) {
        ship.mutableStats.hullDamageTakenMult.modifyMult(ID, 0f)
        // Throws IllegalStateException with the ship id if still targetable.
        check(!ship.isTargetable) { "incoming_source_remains_targetable:${ship.id}" }
    }

    fun violation(
        launchTarget: Any?,
        defender: Any,
        defenseTarget: Any?,
        forbidden: List<Any>,
    ): String? =
        when {
            // Checked first and by identity; null targets never count as violations.
            launchTarget != null && launchTarget !== defender -> "launcher_selected_wrong_target"
            defenseTarget != null && forbidden.any { it === defenseTarget } -> "defense_selected_isolated_source"
            else -> null
        }
}
