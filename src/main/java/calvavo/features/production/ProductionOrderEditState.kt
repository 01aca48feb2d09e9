/*
 * Per-frame step of a mounted production sidebar, run before its root advances: keeps the sidebar
 * in step with the browser it decorates (ProductionOrderUIAttachSync) and drops editor focus while
 * a lifted sidebar is faded out.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.search.SearchInputState

internal object ProductionOrderEditState {
    fun beforeAdvance(
        browser: UIPanelAPI,
        surface: ProductionOrderSidebarHost,
        panel: CustomPanelAPI,
        input: SearchInputState,
        designInput: ProductionOrderSourceView.BrowseState,
    ) = ProductionOrderUIAttachSync(browser, surface, panel, input, designInput)()
}
