/*
 * Static faction facade: it reports API version 2 and four capability names. create returns a
 * FactionDialog typed as DialogContent producing a FactionSelection. mountCard places a standalone
 * card on a panel and returns a handle that drives it.
 */
package calvavo.api.dialogs

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.ui.UiBudget
import calvavo.ui.controls.MountedFactionCard
import calvavo.ui.dialogs.FactionDialog

object Factions {
    @JvmStatic
    val apiVersion: Int get() = 2
    @JvmStatic
    fun supports(capability: String) =
        capability in setOf("host-admission", "faction-card", "faction-selection", "faction-card-updates")
    @JvmStatic
    fun create(request: FactionRequest, surface: UIComponentAPI): DialogContent<FactionSelection> =
        FactionDialog(request, surface)
    /**
     * Delegates to MountedFactionCard.mount with the host panel, budget, entry, initial selection
     * and owner, passed on unchanged.
     */
    @JvmStatic
    fun mountCard(
        host: UIPanelAPI,
        budget: UiBudget,
        entry: FactionEntry,
        selected: Boolean,
        owner: FactionCardOwner,
    ): FactionCardHandle = MountedFactionCard.mount(host, budget, entry, selected, owner)
}
