/*
 * Predicate that rejects every combat entity, so any check built on it matches nothing.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.CombatEntityAPI

internal object TargetTestAirDefenseNoMatch : (CombatEntityAPI) -> Boolean {
    override fun invoke(entity: CombatEntityAPI): Boolean = false
}
