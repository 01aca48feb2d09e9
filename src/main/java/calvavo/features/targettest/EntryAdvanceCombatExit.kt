/*
 * Finishes a completed combat through NativeRefitSimulator toward the stored return state, then
 * reports the resulting destination through TargetTestRefit.observe.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.CombatEngineAPI
import kotlin.jvm.internal.Lambda
import calvavo.game.ui.NativeRefitSimulator

internal class EntryAdvanceCombatExit(
    private val returnStateId: String,
) : Lambda<Unit>(1), (CombatEngineAPI) -> Unit {
    override fun invoke(completed: CombatEngineAPI) {
        val destination = NativeRefitSimulator.finish(completed, returnStateId)
        // The destination returned by finish goes into the event map under the "destination" key.
        TargetTestRefit.observe("refit-auto-exit-requested", mapOf("destination" to destination))
    }
}
