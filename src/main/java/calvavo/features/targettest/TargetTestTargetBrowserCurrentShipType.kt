/*
 * Returns the browser's selected ship type, or null when none is selected; the state passed in is
 * not read.
 */
package calvavo.features.targettest

import calvavo.features.production.ProductionOrderExtraFilters

internal class TargetTestTargetBrowserCurrentShipType(
    private val browser: TargetTestTargetBrowser
) : (ProductionOrderExtraFilters.State) -> String? {
    override fun invoke(state: ProductionOrderExtraFilters.State): String? = browser.shipType
}
