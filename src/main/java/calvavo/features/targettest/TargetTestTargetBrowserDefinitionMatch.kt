/*
 * Reports whether the ship type at this index of shipTypes is the browser's current selection,
 * ignoring the state; an index past the list end throws.
 */
package calvavo.features.targettest

import calvavo.features.production.ProductionOrderExtraFilters

internal class TargetTestTargetBrowserDefinitionMatch(
    private val browser: TargetTestTargetBrowser,
    private val shipTypes: List<Pair<String, String>>
) : (ProductionOrderExtraFilters.State, Int) -> Boolean {
    override fun invoke(state: ProductionOrderExtraFilters.State, index: Int): Boolean =
        browser.shipType == shipTypes[index].first
}
