/*
 * Applies a filter choice by index: it selects that flag within the list, normalizes the
 * ammo-recovery state, then refreshes the browser.
 */
package calvavo.features.targettest

import calvavo.search.FilterSelection
import calvavo.search.Flag

internal class FilterSelectChoice(
        private val flags: List<Flag>,
        private val browser: TargetTestWeaponBrowser
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        FilterSelection.select(flags, flags[index])
        // Normalizing comes before the refresh so that the refreshed results use the adjusted
        // ammo-recovery state.
        browser.state.normalizeAmmoRecovery()
        browser.refresh()
    }
}
