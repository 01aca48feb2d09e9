/*
 * Dialog factory that builds a faction selection dialog from a stored request and hosts it on the
 * region's popup host.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.UIComponentAPI

import calvavo.api.dialogs.DialogContent
import calvavo.api.dialogs.DialogFactory
import calvavo.api.dialogs.FactionRequest
import calvavo.api.dialogs.FactionSelection
import calvavo.api.dialogs.Factions

internal class FactionDialogFactory(
    private val request: FactionRequest,
    private val region: MountedFilterRegion
) : DialogFactory<FactionSelection> {
    /**
     * The popup host is cast when create runs rather than at construction, so a host that is not a
     * UIComponentAPI throws ClassCastException here.
     */
    override fun create(): DialogContent<FactionSelection> = Factions.create(request, region.popupHost as UIComponentAPI)
}
