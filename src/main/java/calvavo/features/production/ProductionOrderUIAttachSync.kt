/*
 * Syncs the sidebar surface with its panel, and drops search focus once the lifted panel is fully
 * transparent.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.search.SearchInputState

internal class ProductionOrderUIAttachSync(
    private val browser: UIPanelAPI,
    private val surface: ProductionOrderSidebarHost,
    private val panel: CustomPanelAPI,
    private val search: SearchInputState,
    private val browse: ProductionOrderSourceView.BrowseState
) : () -> Unit {
    override fun invoke() {
        // A browser that production order ownership does not mark as writable is left untouched,
        // and no sync happens.
        if (!ProductionOrderOwnership.writableBrowser(browser)) return
        surface.sync(panel)
        if (surface.lifted && panel.opacity <= 0f) {
            search.searchFocused = false
            browse.editor.searchFocused = false
        }
    }
}
