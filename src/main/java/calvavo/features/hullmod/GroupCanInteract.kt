/*
 * Lets the group control take input only when the surface can interact, the item-groups page
 * allows interaction and the hull-mod panel runs in enhanced takeover mode.
 */
package calvavo.features.hullmod

import calvavo.configuration.PanelTakeoverMode
import calvavo.configuration.RefitSettings

internal class GroupCanInteract(
    private val tracker: HullModSidebarBuilder.Surface,
    private val panels: HullModSidebarPageView.Prepared,
) : () -> Boolean {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() = tracker.canInteract() &&
        (panels.get("itemGroups").canInteract as () -> Boolean).invoke() &&
        RefitSettings.effectiveHullModPanelMode == PanelTakeoverMode.ENHANCED
}
