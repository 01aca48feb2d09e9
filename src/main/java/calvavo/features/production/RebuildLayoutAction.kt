/*
 * Computes a layout plan from the placement's width and height, the groups displayed for the
 * snapshot in this browser, and the current runtime metrics.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.geometry.LayoutRect

/** Computes the runtime layout plan for the placement and the displayed groups. */
internal class RebuildLayoutAction(
    private val place: LayoutRect,
    private val browser: UIPanelAPI,
    private val snapshot: ProductionOrderSourceTags.Snapshot
) : () -> ProductionOrderLayoutPlan? {
    override fun invoke(): ProductionOrderLayoutPlan? {
        // Groups pass through ProductionOrderFilters.displayGroups rather than coming straight
        // from snapshot.groups. Metrics are read fresh on each call.
        return ProductionOrderUI.runtimeLayout(
            width = place.width,
            height = place.height,
            groups = ProductionOrderFilters.displayGroups(browser, snapshot.groups),
            metrics = ProductionOrderUI.runtimeMetrics()
        )
    }
}
