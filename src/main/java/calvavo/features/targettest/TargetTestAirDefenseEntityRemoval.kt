/*
 * Removes one combat entity when invoked and does nothing if it is already out of play; check
 * throws IllegalStateException if the entity is still in play afterwards.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.CombatEngineAPI
import com.fs.starfarer.api.combat.CombatEntityAPI

internal class TargetTestAirDefenseEntityRemoval(
    private val engine: CombatEngineAPI,
    private val entity: CombatEntityAPI,
) : () -> Unit {
    override fun invoke() {
        if (!engine.isEntityInPlay(entity)) return
        engine.removeEntity(entity)
        check(!engine.isEntityInPlay(entity)) { "Air threat remains in play" }
    }
}
