/*
 * Drives a target-test run's on-screen layer inside combat, acting only once started is set and
 * the current combat engine is available from the session. Before core controls handle input each
 * frame, it may take ship control away from the player, depending on the playerControl setting and
 * the run phase. When rendering in UI coordinates, it shows a countdown while preparing, a brief
 * start label when firing begins, and the live panel during firing and settling. Exceptions from
 * either path are stored in uiFailure rather than thrown.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin
import com.fs.starfarer.api.combat.CombatEngineAPI
import com.fs.starfarer.api.combat.CombatUIAPI
import com.fs.starfarer.api.combat.ViewportAPI
import com.fs.starfarer.api.combat.listeners.DamageListener
import com.fs.starfarer.api.input.InputEventAPI
import calvavo.localization.I18n

class TargetTestCombat (
    private val session: TargetTestSession
) : BaseEveryFrameCombatPlugin(),
    DamageListener {
    private val playerPreparation = TargetTestPreparation(1)
    private val liveOverlay = TargetTestLivePanel()
    private var settings = TargetTestSettings()
    lateinit var run: TargetTestRun

    private var started = false
    private var status: TargetTestDryRunResult? = null
    /**
     * Holds the latest exception caught while gating input or drawing; any non-null value makes
     * testSurfaceVisible return false.
     */
    private var uiFailure: Exception? = null
    private var firingSeconds = 0f
    private var playerStatusStartedAt = -1f
    private var exitRequestedAt = -1f

    /**
     * True only with no recorded UI error, no open dialog, the HUD shown, and a combat UI that
     * shows neither the command nor the deployment screen; a null combatUI gives false.
     */
    private fun testSurfaceVisible(combat: CombatEngineAPI): Boolean {
        return uiFailure == null &&
            !combat.isUIShowingDialog &&
            combat.isUIShowingHUD &&
            combat.combatUI?.let { ui: CombatUIAPI ->
                !ui.isShowingCommandUI && !ui.isShowingDeploymentDialog
            } == true
    }

    private fun applyPlayerControlGate(combat: CombatEngineAPI) {
        // The phase is read only once run is initialized; before that, null is passed.
        if (!TargetTestPlayerControl.enabled(
                settings.playerControl,
                if (::run.isInitialized) run.phase else null
            )
        ) {
            // This lasts only one frame, so it is reapplied on every input pass while control is
            // not allowed.
            combat.combatUI?.setDisablePlayerShipControlOneFrame(true)
        }
    }

    override fun processInputPreCoreControls(
        amount: Float,
        events: List<InputEventAPI>
    ) {
        val combat = session.current() ?: return
        // Storing the error keeps a UI failure from breaking the combat frame.
        try {
            if (started) applyPlayerControlGate(combat)
        } catch (error: Exception) {
            uiFailure = error
        }
    }

    override fun renderInUICoords(viewport: ViewportAPI) {
        val combat = session.current() ?: return
        try {
            if (started && ::run.isInitialized && settings.playerControl &&
                !combat.isPaused && combat.combatUI?.isShowingCommandUI != true
            ) {
                val text = if (run.phase == TargetTestRun.Phase.PREPARING) {
                    // At elapsed 1.5 the preparing label shows; from 2.0 onward the numeral
                    // replaces it.
                    if (playerPreparation.elapsed < 2f) {
                        I18n.text("targetTest.player.preparing")
                    } else playerPreparation.numeral.toString()
                } else if (run.phase == TargetTestRun.Phase.FIRING &&
                    firingSeconds < 0.65f
                ) I18n.text("targetTest.player.start")
                else null
                // Gets null outside both windows, for example in FIRING once firingSeconds reaches
                // 0.65.
                liveOverlay.renderCountdown(text)
            }
            // The live panel ignores the playerControl setting and draws only during FIRING or
            // SETTLING.
            if (started && ::run.isInitialized &&
                run.phase in setOf(
                    TargetTestRun.Phase.FIRING,
                    TargetTestRun.Phase.SETTLING
                ) && combat.isUIShowingHUD && !combat.isUIShowingDialog &&
                combat.combatUI?.isShowingCommandUI != true
            ) liveOverlay.render()
        } catch (error: Exception) {
            uiFailure = error
        }
    }

}
