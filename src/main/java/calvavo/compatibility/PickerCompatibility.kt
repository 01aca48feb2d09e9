/*
 * Holds one process-wide CompatibilityPolicy, which starts from an empty mod list so every mode
 * passes through until initialize replaces it. Callers route takeover decisions through effective,
 * log the fallback through report, and show the campaign message at most once per initialize call.
 */
package calvavo.compatibility

import com.fs.starfarer.api.Global
import calvavo.configuration.PanelTakeoverMode
import calvavo.diagnostics.RFDebugLog
import calvavo.localization.I18n

internal object PickerCompatibility {
    private var policy = CompatibilityPolicy.fromEnabledMods(emptyList())
    private var noticeShown = false

    val refitFiltersVersion: String?
        get() = policy.refitFiltersVersion

    fun initialize(enabledMods: List<Pair<String, String>>) {
        policy = CompatibilityPolicy.fromEnabledMods(enabledMods)
        // Resetting the flag lets the notice appear again after each initialize call.
        noticeShown = false
    }

    fun effective(
        panel: CompatibilityPanel,
        requested: PanelTakeoverMode
    ): PanelTakeoverMode = policy.effective(panel, requested)

    fun report() {
        val version = refitFiltersVersion ?: return
        RFDebugLog.event(
            "compatibility",
            "fallback",
            mapOf(
                "reason" to "refitfilters_owns_refit_pickers",
                "modId" to CompatibilityPolicy.REFIT_FILTERS_ID,
                "version" to version,
                "panels" to listOf("weapon", "wing", "hullmod"),
                "productionUnchanged" to true
            )
        )
    }

    fun showCampaignNotice() {
        if (refitFiltersVersion == null || noticeShown) return
        Global.getSector().campaignUI.addMessage(I18n.text("compatibility.refitFilters"))
        // The flag is set only after addMessage returns, so a throw leaves the notice pending for
        // the next call.
        noticeShown = true
    }
}
