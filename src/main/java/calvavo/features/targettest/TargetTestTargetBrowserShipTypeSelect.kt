/*
 * Toggles the browser's ship type to the indexed entry: choosing the type that is already selected
 * clears it to null, and any other type becomes the selection.
 */
package calvavo.features.targettest

import calvavo.features.production.ProductionOrderExtraFilters

internal class TargetTestTargetBrowserShipTypeSelect(
    private val browser: TargetTestTargetBrowser,
    private val shipTypes: List<Pair<String, String>>
) : (ProductionOrderExtraFilters.State, Int) -> Unit {
    override fun invoke(state: ProductionOrderExtraFilters.State, index: Int) {
        val type = shipTypes[index].first
        browser.shipType = type.takeIf { it != browser.shipType }
    }
}
