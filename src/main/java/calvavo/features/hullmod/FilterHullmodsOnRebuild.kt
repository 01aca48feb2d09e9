/*
 * Adapts a dialog and table pair into a Boolean callback that forwards the rebuild flag to
 * HullModUI.filterHullmods.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

internal class FilterHullmodsOnRebuild(
    private val dialog: UIPanelAPI,
    private val table: UIPanelAPI,
) : (Boolean) -> Unit {
    override fun invoke(rebuild: Boolean) {
        HullModUI.filterHullmods(dialog, table, rebuild)
    }
}
