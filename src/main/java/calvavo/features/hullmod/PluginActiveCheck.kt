/*
 * Reports whether the attachment should still act. It must be neither retired nor pending, its
 * scene must be the current game state, and the hullmod panel mode must be ENHANCED. The owner,
 * dialog and table chain must still be mounted, with the attachment's panel a direct child of the
 * dialog.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.configuration.PanelTakeoverMode
import calvavo.configuration.RefitSettings
import calvavo.features.hullmod.HullModMarkOverlay.Attachment
import calvavo.game.ui.NativePanelTree
import java.lang.ref.WeakReference

internal class PluginActiveCheck(
    private val attachment: Attachment,
    private val workspaceOwner: WeakReference<UIPanelAPI>,
    private val dialog: UIPanelAPI,
    private val table: UIPanelAPI,
) : () -> Boolean {
    /**
     * Conditions short-circuit left to right, so a cleared owner or panel reference yields false
     * before any tree lookup.
     */
    override fun invoke(): Boolean =
        !attachment.retired &&
            !attachment.factoryPending &&
            Global.getCurrentState() == attachment.scene &&
            RefitSettings.effectiveHullModPanelMode == PanelTakeoverMode.ENHANCED &&
            workspaceOwner.get()?.let { owner ->
                NativePanelTree.isMountedUnder(owner, dialog)
            } == true &&
            NativePanelTree.isMountedUnder(dialog, table) &&
            attachment.panel.get()?.let { panel -> NativePanelTree.isDirectChild(dialog, panel) } == true
}
