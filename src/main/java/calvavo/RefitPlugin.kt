/*
 * Mod entry point that prepares shared state once at application load and again for every loaded
 * game. At startup it loads styles and logging, hands the enabled mods' ids and versions to the
 * compatibility check, then reads settings before the layouts and the catalog prewarm that depend
 * on them. On each game load it reloads settings and layouts, resets per-campaign feature state
 * and registers the campaign observers. Later LunaLib settings changes reach RefitSettings through
 * the listener added at the end of startup.
 */
package calvavo

import com.fs.starfarer.api.BaseModPlugin
import com.fs.starfarer.api.Global
import lunalib.lunaSettings.LunaSettings
import calvavo.compatibility.PickerCompatibility
import calvavo.configuration.PanelTakeoverMode
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.features.cargo.CargoTierObserver
import calvavo.features.picker.PickerIntegration
import calvavo.features.production.ProductionOrderIntegration
import calvavo.features.targettest.TargetTestRefit
import calvavo.persistence.FavoriteWeapons
import calvavo.sources.SourceCatalogs
import calvavo.ui.controls.LunaTitleButtonGuard
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.LayoutSchemaRegistry
import calvavo.ui.style.ColorDefinitions
import calvavo.ui.style.Typography

/**
 * The class has no references in code, so the unused warning is suppressed.
 */
@Suppress("unused")
class RefitPlugin : BaseModPlugin() {
    override fun onApplicationLoad() {
        ColorDefinitions.load()
        Typography.load()
        RFDebugLog.initialize()
        PickerCompatibility.initialize(Global.getSettings().modManager.enabledModsCopy.map { it.id to it.version.toString() })
        RefitSettings.reloadLanguage()
        RefitSettings.reload()
        PickerIntegration.loadGroupPriorities()
        LayoutDefinitions.load()
        RefitSettings.logEffectiveSettings()
        PickerCompatibility.report()
        LayoutSchemaRegistry.load()
        // Prewarms in enhanced mode if any one of the production, weapon or fighter panels uses
        // enhanced takeover; for example, weapon enhanced with the other two vanilla still gives
        // enhanced.
        SourceCatalogs.prewarm(
            if (
                RefitSettings.productionPanelMode == PanelTakeoverMode.ENHANCED ||
                RefitSettings.effectiveWeaponPanelMode == PanelTakeoverMode.ENHANCED ||
                RefitSettings.effectiveFighterPanelMode == PanelTakeoverMode.ENHANCED
            ) PanelTakeoverMode.ENHANCED else PanelTakeoverMode.VANILLA,
        )
        LunaSettings.addSettingsListener(RefitSettings)
    }

    /**
     * Runs for each new or loaded game; transient scripts are not saved, so they must be added
     * again on every load.
     */
    override fun onGameLoad(newGame: Boolean) {
        LunaTitleButtonGuard.release()
        RefitSettings.reload()
        PickerCompatibility.showCampaignNotice()
        LayoutDefinitions.load()
        LayoutSchemaRegistry.load()
        PickerIntegration.newCampaign()
        TargetTestRefit.reset()
        ProductionOrderIntegration.resetForGameLoad()
        FavoriteWeapons.reconcile()
        val observer = CampaignRefitObserver()
        Global.getSector().addTransientScript(observer)
        Global.getSector().addTransientScript(CampaignProductionObserver())
        Global.getSector().addTransientScript(CargoTierObserver())
        // The same refit observer instance is both a sector script and a listener, and the true
        // flag registers the listener as transient as well.
        Global.getSector().listenerManager.addListener(observer, true)
    }
}
