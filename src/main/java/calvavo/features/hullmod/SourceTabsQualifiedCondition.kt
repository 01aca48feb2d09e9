/*
 * Gates source-tab interaction: the surface and the sourceTabs page must both allow it, and any
 * effective panel mode other than ENHANCED disables the tabs.
 */
package calvavo.features.hullmod

import calvavo.configuration.PanelTakeoverMode
import calvavo.configuration.RefitSettings

internal class SourceTabsQualifiedCondition(
    private val surface: HullModSidebarBuilder.Surface,
    private val page: HullModSidebarPageView.Prepared
) : () -> Boolean {
    override fun invoke(): Boolean =
        surface.canInteract() &&
            page.get("sourceTabs").canInteract() &&
            RefitSettings.effectiveHullModPanelMode == PanelTakeoverMode.ENHANCED
}
