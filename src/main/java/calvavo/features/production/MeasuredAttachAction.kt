/*
 * Times the sidebar attach as the order-attach operation in the production scope of the
 * performance tracker. Each invocation builds an AttachSidebarAction from the stored fields and
 * passes it to UiPerformance.measure as the timed action, so the attach itself runs inside the
 * measurement.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.diagnostics.ui.UiPerformance
import calvavo.geometry.LayoutRect

internal class MeasuredAttachAction(
    private val browser: UIPanelAPI,
    private val owner: ProductionOrderUI,
    private val table: UIPanelAPI,
    private val tags: UIPanelAPI,
    private val place: LayoutRect,
    private val sources: ProductionOrderSourceTags.Snapshot,
    private val layout: ProductionOrderLayoutPlan,
    private val widthPlan: ProductionOrderLayout.WidthPlan?,
    private val surface: ProductionOrderSidebarHost,
) : () -> Unit {
    override fun invoke() {
        // No diagnostics supplier is given here, unlike the source refresh's measurements.
        UiPerformance.measure(
            browser,
            "production",
            UiPerformance.Operation.ORDER_ATTACH,
            block =
                AttachSidebarAction(
                    owner,
                    browser,
                    table,
                    tags,
                    place,
                    sources,
                    layout,
                    widthPlan,
                    surface,
                ),
        )
    }
}
