/*
 * Finds LunaLib's CombatHandler inside the current combat engine, wraps it in a LunaButtonCooldown
 * and feeds that the blocked flag plus left mouse button state on each update call. All state
 * belongs to one engine instance: a changed engine restores the cooldown and forces a new lookup,
 * and release clears everything.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.EveryFrameCombatPlugin
import lunalib.backend.scripts.CombatHandler
import org.lwjgl.input.Mouse
import calvavo.diagnostics.RFDebugLog
import calvavo.game.ui.GameAccess

object LunaTitleButtonGuard {

    private var handler: CombatHandler? = null
    private var boundEngine: Any? = null
    private var cooldown: LunaButtonCooldown? = null
    private var reportedMissing: Boolean = false

    fun update(blocked: Boolean) {
        val engine = Global.getCombatEngine()
        // Identity check, so a new or null engine restores the old cooldown before the handler is
        // searched for again.
        if (boundEngine !== engine) {
            boundEngine = engine
            restore()
            handler = null
            reportedMissing = false
        }

        // The search runs only while blocked and no handler is held, and repeats on each blocked
        // call until one is found.
        if (blocked && handler == null && engine != null) {
            // Find LunaLib's CombatHandler by reflecting over the plugin entries of the engine's combat map.
            handler = runCatching {
                val map = GameAccess.invoke(engine, "getCombatMap") ?: return@runCatching null
                val plugins = GameAccess.invoke(map, "String") as? List<*> ?: return@runCatching null
                plugins
                    .asSequence()
                    .filterNotNull()
                    .flatMap { plugin ->
                        GameAccess
                            .getFieldsMatching(plugin, null, null, EveryFrameCombatPlugin::class.java, true)
                            .mapNotNull { field -> field.get(plugin) as? CombatHandler }
                            .asSequence()
                    }
                    .firstOrNull()
            }.getOrNull()

            // The missing message is logged once per engine, since reportedMissing is cleared only
            // on an engine change or release.
            if (handler == null && !reportedMissing) {
                RFDebugLog.info("Luna title button guard: CombatHandler not found in active engine")
                reportedMissing = true
            } else if (handler != null) {
                RFDebugLog.info("Luna title button guard: attached to CombatHandler raw-mouse entry")
            }
        }

        val activeHandler = handler ?: return
        // The cooldown is created lazily and reused until restore clears it.
        val guard = cooldown ?: LunaButtonCooldown(activeHandler).also { cooldown = it }
        // Button 0 is read only once the LWJGL mouse has been created; otherwise false is passed.
        guard.update(blocked, Mouse.isCreated() && Mouse.isButtonDown(0))
    }

    private fun restore() {
        cooldown?.restore()
        cooldown = null
    }

    fun release() {
        restore()
        handler = null
        // Clearing boundEngine makes the next update treat whatever engine it sees as new.
        boundEngine = null
        reportedMissing = false
    }
}
