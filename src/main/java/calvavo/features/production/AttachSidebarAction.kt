/*
 * Defers attaching the production order sidebar by holding every argument until invoked, then
 * passing them unchanged to the owner's attach call.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.TagDisplayAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.geometry.LayoutRect

internal class AttachSidebarAction(
    private val owner: ProductionOrderUI,
    private val browser: UIPanelAPI,
    private val table: UIPanelAPI,
    private val tags: UIPanelAPI,
    private val place: LayoutRect,
    private val sources: ProductionOrderSourceTags.Snapshot,
    private val layout: ProductionOrderLayoutPlan,
    private val widthPlan: ProductionOrderLayout.WidthPlan?,
    private val surface: ProductionOrderSidebarHost,
) : () -> Unit {
    override fun invoke() {
        // The cast throws ClassCastException if the tags panel is not a TagDisplayAPI.
        owner.attach(browser, table, tags as TagDisplayAPI, place, sources, layout, widthPlan, surface)
    }
}
