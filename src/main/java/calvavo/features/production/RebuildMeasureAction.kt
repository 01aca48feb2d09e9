/*
 * Runs a reattach inside UiPerformance.measure, tagged with the browser panel, the owner
 * "production" and ORDER_ATTACH, so the attach is recorded as one operation.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.TagDisplayAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.diagnostics.ui.UiPerformance
import calvavo.geometry.LayoutRect

/** Measures the attach as the production ORDER_ATTACH operation. */
internal class RebuildMeasureAction(
    private val browser: UIPanelAPI,
    private val ui: ProductionOrderUI,
    private val table: UIPanelAPI,
    private val tags: TagDisplayAPI,
    private val place: LayoutRect,
    private val snapshot: ProductionOrderSourceTags.Snapshot,
    private val layout: ProductionOrderLayoutPlan,
    private val old: ProductionOrderUI.Mounted
) : () -> Unit {
    override fun invoke() {
        // A new RebuildAttachAction is built from all captured values on every invocation and
        // handed over as the measured block, so the attach itself happens inside measure.
        UiPerformance.measure(
            owner = browser,
            panel = "production",
            operation = UiPerformance.Operation.ORDER_ATTACH,
            block = RebuildAttachAction(ui, browser, table, tags, place, snapshot, layout, old)
        )
    }
}
