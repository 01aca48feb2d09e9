/*
 * Answers whether a ship type is selected; the state argument is never read, so only
 * browser.shipType decides the result.
 */
package calvavo.features.targettest

import calvavo.features.production.ProductionOrderExtraFilters

internal class TargetTestTargetBrowserHasShipType(
    private val browser: TargetTestTargetBrowser
) : (ProductionOrderExtraFilters.State) -> Boolean {
    override fun invoke(state: ProductionOrderExtraFilters.State): Boolean = browser.shipType != null
}
