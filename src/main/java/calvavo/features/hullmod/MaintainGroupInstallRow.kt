/*
 * Predicate telling whether a group-install row is still valid. It is true only when every check
 * passes.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.configuration.PanelTakeoverMode
import calvavo.configuration.RefitSettings
import calvavo.game.ui.NativePanelTree

internal class MaintainGroupInstallRow(
    private val control: HullModUI.GroupInstallControl,
    private val coreUI: UIPanelAPI,
    private val dialog: UIPanelAPI,
    private val host: UIPanelAPI
) : () -> Boolean {
    /**
     * The checks short-circuit in this order: not preparing, not retired, the same game state as
     * the control's scene, ENHANCED mode, the dialog still mounted under the core UI, and the
     * control's panel still a direct child of host. A cleared panel reference yields false.
     */
    override fun invoke(): Boolean =
        !control.preparing &&
            !control.retired &&
            Global.getCurrentState() == control.scene &&
            RefitSettings.effectiveHullModPanelMode == PanelTakeoverMode.ENHANCED &&
            NativePanelTree.isMountedUnder(coreUI, dialog) &&
            control.panel.get()?.let { NativePanelTree.isDirectChild(host, it) } == true
}
