/*
 * Wraps, as a callable, updating the current order UI with one panel.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIPanelAPI

private class UpdateOrderUiAction(private val panel: UIPanelAPI) : () -> Unit {
    override fun invoke() = ProductionOrderIntegration.orderUi.value.update(panel)
}
