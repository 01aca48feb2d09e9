/*
 * Passes the engine, the defense source and launcherAuxiliaries to TargetTestOrdnance.discover,
 * then has cleanup remove the auxiliaries in that same collection, so anything discover adds there
 * is removed in the same call.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.CombatEngineAPI

internal class TargetTestAirDefenseOrdnanceCleanup(
    private val engine: CombatEngineAPI,
    private val defense: TargetTestAirDefense,
    private val cleanup: TargetTestCleanup,
) : () -> Unit {
    override fun invoke() {
        TargetTestOrdnance.discover(
            engine,
            defense.source,
            defense.launcherAuxiliaries,
        )
        cleanup.removeAuxiliaries(engine, defense.launcherAuxiliaries)
    }
}
