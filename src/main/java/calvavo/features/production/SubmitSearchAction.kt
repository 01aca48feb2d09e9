/*
 * Wraps search submission as a no-argument action that passes its fixed browser, table, search
 * state and panel to ProductionOrderUI.submitSearch on every call.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.search.SearchInputState

internal class SubmitSearchAction(
    private val browser: UIPanelAPI,
    private val table: UIPanelAPI,
    private val search: SearchInputState,
    private val panel: CustomPanelAPI
) : () -> Unit {
    override fun invoke() {
        ProductionOrderUI.submitSearch(browser, table, search, panel)
    }
}
