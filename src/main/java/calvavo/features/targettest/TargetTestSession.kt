/*
 * Ties a target test to one simulation combat engine and reports why that engine became unusable.
 * bind must precede current, close detaches the engine and blocks later binds, and canClean checks
 * the live context independently.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.GameState
import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.CombatEngineAPI

internal class TargetTestSession(private val invalidated: (String) -> Unit) {
    private var bound = false
    private var entered = false
    private var closed = false
    private var owner: CombatEngineAPI? = null

    fun bind(engine: CombatEngineAPI) {
        // Rebinding the same engine does nothing, but a different engine or any bind after close
        // throws IllegalStateException.
        check(!closed && (!bound || owner === engine)) { "target_test_session_already_bound_or_closed" }
        if (bound) return
        bound = true
        owner = engine
    }

    fun current(): CombatEngineAPI? {
        val engine = owner ?: return null
        val reason = try {
            when {
                Global.getCombatEngine() !== engine -> "engine_changed"
                !engine.isSimulation -> "not_simulation"
                // The first combat-state read sets entered, so later non-combat states report
                // scene_left.
                Global.getCurrentState() == GameState.COMBAT -> {
                    entered = true
                    return engine
                }
                // Before combat is first seen, non-combat states return null without calling
                // invalidated.
                entered -> "scene_left"
                else -> null
            }
        } catch (_: Throwable) {
            "context_unreadable"
        }
        reason?.let(invalidated)
        return null
    }

    fun close(): CombatEngineAPI? {
        val engine = owner
        owner = null
        closed = true
        return engine
    }

    companion object {
        fun canClean(engine: CombatEngineAPI): Boolean =
            try {
                Global.getCurrentState() == GameState.COMBAT &&
                    Global.getCombatEngine() === engine && engine.isSimulation
            } catch (_: Throwable) {
                false
            }
    }
}
