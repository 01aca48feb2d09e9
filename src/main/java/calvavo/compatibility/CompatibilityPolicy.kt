/*
 * Decides which takeover mode each panel actually gets, depending on whether the mod with ID
 * REFIT_FILTERS_ID is among the enabled mods.
 */
package calvavo.compatibility

import calvavo.configuration.PanelTakeoverMode

internal class CompatibilityPolicy private constructor(
    private val refitFilters: String?
) {
    val refitFiltersVersion: String?
        get() = refitFilters

    // When refitfilters is enabled it owns the refit pickers; only production keeps the requested mode.
    fun effective(
        panel: CompatibilityPanel,
        requested: PanelTakeoverMode
    ): PanelTakeoverMode = when {
        refitFilters == null -> requested
        panel == CompatibilityPanel.PRODUCTION -> requested
        else -> PanelTakeoverMode.VANILLA
    }

    companion object {
        const val REFIT_FILTERS_ID = "refitfilters"

        /**
         * Takes the version of the first entry whose ID matches; with no match the version is null
         * and every requested mode passes through unchanged.
         */
        fun fromEnabledMods(enabledMods: List<Pair<String, String>>): CompatibilityPolicy =
            CompatibilityPolicy(
                enabledMods.firstOrNull { it.first == REFIT_FILTERS_ID }?.second
            )
    }
}
