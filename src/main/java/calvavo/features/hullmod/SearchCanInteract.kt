package calvavo.features.hullmod

import calvavo.configuration.PanelTakeoverMode
import calvavo.configuration.RefitSettings

/**
 * Lets the search control take input only when the surface can interact, the search page allows
 * interaction and the hull-mod panel runs in enhanced takeover mode.
 */
internal class SearchCanInteract(
    private val tracker: HullModSidebarBuilder.Surface,
    private val panels: HullModSidebarPageView.Prepared,
) : () -> Boolean {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() = tracker.canInteract() &&
        (panels.get("search").canInteract as () -> Boolean).invoke() &&
        RefitSettings.effectiveHullModPanelMode == PanelTakeoverMode.ENHANCED
}
