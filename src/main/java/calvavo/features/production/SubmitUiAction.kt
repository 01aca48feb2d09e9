/*
 * Attaches a submit handler: each call passes the given action, along with the fixed deferred
 * actions, browser, panel, sidebar host, table and tag display, to ProductionOrderUI.attachSubmit.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TagDisplayAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.ui.input.DeferredUiActions

internal class SubmitUiAction(
    private val actions: DeferredUiActions,
    private val browser: UIPanelAPI,
    private val panel: CustomPanelAPI,
    private val surface: ProductionOrderSidebarHost,
    private val table: UIPanelAPI,
    private val tags: TagDisplayAPI
) : (() -> Unit) -> Unit {
    override fun invoke(action: () -> Unit) {
        ProductionOrderUI.attachSubmit(actions, browser, panel, surface, table, tags, action)
    }
}
