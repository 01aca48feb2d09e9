/*
 * True only when the surface and the "modes" page entry both accept interaction and the effective
 * hull-mod panel mode is ENHANCED; && stops at the first false.
 */
package calvavo.features.hullmod

import calvavo.configuration.PanelTakeoverMode
import calvavo.configuration.RefitSettings

internal class HullModModeQualifiedCheck(
    private val surface: HullModSidebarBuilder.Surface,
    private val page: HullModSidebarPageView.Prepared,
) : () -> Boolean {

    override fun invoke(): Boolean =
        surface.canInteract() &&
            page.get("modes").canInteract() &&
            RefitSettings.effectiveHullModPanelMode == PanelTakeoverMode.ENHANCED
}
