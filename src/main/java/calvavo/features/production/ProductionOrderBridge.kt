/*
 * Passive sync of the adopted production panel. ProductionOrderIntegration calls it on its short
 * (100 ms) timer between full probes: the mounted sidebars are brought in step with the panel
 * (SyncMountedAction), unless a modal covers them.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIPanelAPI

object ProductionOrderBridge {
    @JvmStatic
    fun getInstance(): ProductionOrderBridge? = this

    fun syncCurrentPanel(panel: UIPanelAPI, modalActive: Boolean) {
        if (modalActive) return
        SyncMountedAction(panel)()
    }
}
