/*
 * Callback that installs the currently selected item group through HullModUI, using the core UI,
 * dialog and table captured at construction.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

internal class MaintainGroupInstallButton(
    private val coreUI: UIPanelAPI,
    private val dialog: UIPanelAPI,
    private val table: UIPanelAPI
) : () -> Unit {
    override fun invoke() {
        // Nothing happens when no group is selected.
        HullModUI.searchState.selectedItemGroup?.let { group ->
            HullModUI.installGroup(coreUI, dialog, table, group.toInt())
        }
    }
}
