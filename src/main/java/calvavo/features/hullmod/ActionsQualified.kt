/*
 * Gates interaction with the group-actions row. It is true only when the surface and the
 * groupActions segment both allow interaction and the effective hull-mod panel mode is ENHANCED.
 */
package calvavo.features.hullmod

import calvavo.configuration.PanelTakeoverMode
import calvavo.configuration.RefitSettings

internal data class ActionsQualified(
    private val surface: HullModSidebarBuilder.Surface,
    private val page: HullModSidebarPageView.Prepared,
) : () -> Boolean {
    override fun invoke(): Boolean =
        surface.canInteract() &&
            page["groupActions"].canInteract() &&
            RefitSettings.effectiveHullModPanelMode == PanelTakeoverMode.ENHANCED
}
