/*
 * Wraps, as a callable, syncing the current order UI with one panel.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIPanelAPI

internal class SyncMountedAction(private val panel: UIPanelAPI) : () -> Unit {
    override fun invoke() = ProductionOrderIntegration.orderUi.value.syncMounted(panel)
}
