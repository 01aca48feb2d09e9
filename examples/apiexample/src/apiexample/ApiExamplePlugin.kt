/*
 * Example mod (not part of calvavo): shows another mod calling calvavo's public API. Its plugin
 * opens the mod's own diagnostics source when the application loads and, in each game, listens
 * for the mod's key (F9) on the campaign screen; the key runs ApiTour, which calls each public facade
 * once. ApiExampleCombatPlugin (registered in data/config/settings.json) sends the target test
 * an extra damage report; data/config/calvavo_damage_accounting.json is the mod's accounting rule.
 */
package apiexample

import com.fs.starfarer.api.BaseModPlugin
import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.listeners.CampaignInputListener
import com.fs.starfarer.api.input.InputEventAPI
import calvavo.api.diagnostics.DiagnosticSource
import calvavo.api.diagnostics.Diagnostics
import org.lwjgl.input.Keyboard
import java.util.function.BooleanSupplier

class ApiExamplePlugin : BaseModPlugin() {
    override fun onApplicationLoad() {
        log = Diagnostics.open(
            "apiexample", BooleanSupplier { true },
            mapOf("mod" to "apiexample", "version" to "0.1.0"),
            mapOf("calvavo" to Global.getSettings().modManager.isModEnabled("calvavo")),
        )
        println("apiexample: diagnostics source open (apiexample.log), session ${log?.session}")
    }

    override fun onGameLoad(newGame: Boolean) {
        Global.getSector().listenerManager.addListener(TourKey(), true)
    }

    /**
     * F9 on the campaign screen runs the tour. While a core tab is open the key is left alone:
     * there F9 is calvavo's own colour-reload key (inside its pickers, when its function keys are on).
     */
    private class TourKey : CampaignInputListener {
        override fun getListenerInputPriority(): Int = 0
        override fun processCampaignInputPreCore(events: List<InputEventAPI>) {
            if (Global.getSector().campaignUI.currentCoreTab != null) return
            for (event in events) {
                if (event.isConsumed || !event.isKeyDownEvent || event.eventValue != Keyboard.KEY_F9) continue
                event.consume()
                ApiTour.run(log)
            }
        }
        override fun processCampaignInputPreFleetControl(events: List<InputEventAPI>) = Unit
        override fun processCampaignInputPostCore(events: List<InputEventAPI>) = Unit
    }

    companion object {
        var log: DiagnosticSource? = null
    }
}
