/*
 * Sets the browser's ship type selection back to null whenever it is called, without reading the
 * state passed in.
 */
package calvavo.features.targettest

import calvavo.features.production.ProductionOrderExtraFilters

internal class TargetTestTargetBrowserClearShipType(
    private val browser: TargetTestTargetBrowser
) : (ProductionOrderExtraFilters.State) -> Unit {
    override fun invoke(state: ProductionOrderExtraFilters.State) {
        browser.shipType = null
    }
}
