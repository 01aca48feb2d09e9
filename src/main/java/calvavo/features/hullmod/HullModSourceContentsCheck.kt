/*
 * Gates the source contents on three conditions read afresh on every call.
 */
package calvavo.features.hullmod

import calvavo.configuration.PanelTakeoverMode
import calvavo.configuration.RefitSettings

internal class HullModSourceContentsCheck(
    private val surface: HullModSidebarBuilder.Surface,
    private val page: HullModSidebarPageView.Prepared,
) : () -> Boolean {

    /**
     * Surface can prepare, the "source" page entry has active content, and the effective panel
     * mode is ENHANCED; the first false ends evaluation.
     */
    override fun invoke(): Boolean {
        return surface.canPrepare() &&
            page.get("source").contentActive() &&
            RefitSettings.effectiveHullModPanelMode == PanelTakeoverMode.ENHANCED
    }
}
