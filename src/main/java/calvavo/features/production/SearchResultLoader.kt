/*
 * Defers a search: each call reapplies the fixed query to the browser's table through
 * ProductionOrderSearch.apply and returns the result.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIPanelAPI

internal class SearchResultLoader(
    private val browser: UIPanelAPI,
    private val table: UIPanelAPI,
    private val query: String
) : () -> ProductionOrderSearch.Result {
    override fun invoke(): ProductionOrderSearch.Result =
        ProductionOrderSearch.apply(browser, table, query, false)
}
