/*
 * Wraps, as a callable, preparing the production order popup from its popup, inner panel and
 * target panel.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIPanelAPI

internal class PreparePopupAction(
    private val popup: UIPanelAPI,
    private val inner: UIPanelAPI,
    private val panel: UIPanelAPI,
) : () -> Unit {
    override fun invoke() {
        ProductionOrderPopup.prepare(popup, inner, panel)
    }
}
