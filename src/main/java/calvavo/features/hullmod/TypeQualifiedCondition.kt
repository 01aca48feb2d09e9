/*
 * Gates types-list interaction: the surface and the types page must both allow it, and any
 * effective panel mode other than ENHANCED disables the list.
 */
package calvavo.features.hullmod

import calvavo.configuration.PanelTakeoverMode
import calvavo.configuration.RefitSettings

internal class TypeQualifiedCondition(
    private val surface: HullModSidebarBuilder.Surface,
    private val page: HullModSidebarPageView.Prepared
) : () -> Boolean {
    override fun invoke(): Boolean =
        surface.canInteract() &&
            page.get("types").canInteract() &&
            RefitSettings.effectiveHullModPanelMode == PanelTakeoverMode.ENHANCED
}
