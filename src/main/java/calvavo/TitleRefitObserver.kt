/*
 * Combat plugin that drives the title-screen refit loop each frame while the title state is
 * active. It detaches itself once real combat starts.
 */
package calvavo

import com.fs.starfarer.api.GameState
import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin
import com.fs.starfarer.api.combat.CombatEngineAPI
import com.fs.starfarer.api.input.InputEventAPI
import calvavo.diagnostics.RFDebugLog
import calvavo.ui.controls.LunaTitleButtonGuard

class TitleRefitObserver : BaseEveryFrameCombatPlugin() {
    /**
     * Set only by init; it is cleared on removal, and a null value makes advance do nothing.
     */
    private var engine: CombatEngineAPI? = null

    override fun init(engine: CombatEngineAPI) {
        this.engine = engine
        LunaTitleButtonGuard.release()
    }

    override fun advance(amount: Float, events: List<InputEventAPI>?) {
        val combat = engine ?: return
        when (Global.getCurrentState()) {
            GameState.TITLE -> RefitLoop.tick(campaign = false)
            GameState.COMBAT -> {
                // The engine is cleared before removal, so the observer stays inert even if
                // removal throws; a failure while logging that error is also swallowed.
                engine = null
                runCatching { combat.removePlugin(this) }.onFailure { error ->
                    runCatching { RFDebugLog.error("Title observer removal failed; observer is inert", error) }
                }
            }
            else -> Unit
        }
    }
}
