/*
 * Runs one refit-screen update pass, either for the campaign or for the title screen, and only
 * while the game is in the matching state. It finds the refit root panel through reflective
 * zero-argument calls on the current app state. It then passes that panel in order to the
 * target-test, picker, workspace and hull-mod features, and the picker's result decides how the
 * later steps run. Any failure inside the guarded pass is caught and logged once for each distinct
 * class and message.
 */
package calvavo

import com.fs.starfarer.api.GameState
import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.CoreUITabId
import com.fs.starfarer.api.ui.UIPanelAPI
import com.fs.state.AppDriver
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.features.hullmod.HullModUI
import calvavo.features.picker.PickerIntegration
import calvavo.features.picker.RefitWorkspaceUI
import calvavo.features.targettest.TargetTestRefit
import calvavo.game.ui.GameAccess
import calvavo.ui.input.DetailActivationMode

internal object RefitLoop {
    /**
     * Keys of failures already logged, so a failure that repeats every frame is reported only
     * once; the set is never cleared.
     */
    private val reported = LinkedHashSet<String>()

    fun tick(campaign: Boolean, retainWorkspace: (UIPanelAPI) -> Unit = {}) {
        val expectedState = if (campaign) GameState.CAMPAIGN else GameState.TITLE
        if (Global.getCurrentState() != expectedState) return
        TargetTestRefit.reconcileSession()
        runCatching {
            if (campaign) {
                val sector = Global.getSector() ?: return
                // In the campaign, work happens only while the sector is paused with the refit
                // core tab open; this return leaves tick itself because runCatching is inline.
                if (!sector.isPaused || sector.campaignUI.currentCoreTab != CoreUITabId.REFIT) return
            }
            val state = AppDriver.getInstance().currentState ?: return
            val api = if (campaign) {
                // Encounter dialogs host their own core UI; otherwise use the state's core directly.
                val encounter = state.optionalCall("getEncounterDialog")
                if (encounter == null) state.optionalCall("getCore") else encounter.optionalCall("getCoreUI")
            } else {
                state.optionalCall("getScreenPanel")
            } as? UIPanelAPI
            // The pass ends quietly when any lookup fails, returns null or yields something that
            // is not a panel.
            api ?: return
            retainWorkspace(api)
            TargetTestRefit.update(api, campaign)
            val refitTreeActive = PickerIntegration.update(api, true, !campaign)
            // Experimental mode is always passed as false, so only the details and diagnostics
            // settings can turn on the workspace update.
            if (shouldUpdateRefitWorkspace(
                    campaign = campaign,
                    refitTreeActive = refitTreeActive,
                    detailsEnabled = RefitSettings.weaponDetailMode != DetailActivationMode.DISABLED,
                    experimentalEnabled = false,
                    diagnosticsEnabled = RefitSettings.dumpUiDiagnostics,
                )
            ) {
                RefitWorkspaceUI.update(api, true)
            } else if (!refitTreeActive) {
                RefitWorkspaceUI.update(api, false)
            }
            HullModUI.modify(
                api,
                shouldDiscoverHullModPicker(
                    campaign = campaign,
                    refitTreeActive = refitTreeActive,
                ),
            )
        }.onFailure { error ->
            val key = error.javaClass.name + error.message
            if (reported.add(key)) RFDebugLog.error("Refit update failed", error)
        }
    }

    /**
     * Calls the named method only when exactly one zero-argument match exists; no match, several
     * matches or an exception from the call all give null.
     */
    private fun Any.optionalCall(name: String): Any? = GameAccess.getMethodsMatching(this, name, 0).singleOrNull()?.let { method ->
        runCatching { method.invoke(this) }.getOrNull()
    }
}
