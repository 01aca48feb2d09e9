/*
 * Applies a native layout change for the picker page, then publishes the sidebar. Each call
 * submits the change and registers the sidebar surface with diagnostics. It then reconciles layer
 * order and recomputes position on the host, appends the surface to the shared sidebarRoots list,
 * and publishes that whole list through the page.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.diagnostics.ui.PickerDiagnostics
import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativeLayerOrder
import calvavo.game.ui.NativePresentationOwner
import calvavo.ui.controls.UiPreparedChange
import calvavo.ui.layout.PickerLayoutPlan
import calvavo.ui.layout.PickerLayoutSpec
import calvavo.ui.layout.PickerSlot

internal class SidebarSurfaceHandler(
    private val page: PickerPageAssembly,
    private val frame: NativePicker.Frame,
    private val plan: PickerLayoutPlan,
    private val columns: Int,
    private val sidebarSurface: () -> UIComponentAPI?,
    private val host: UIPanelAPI,
    private val sidebarRoots: MutableList<UIComponentAPI>,
    private val layout: PickerLayoutSpec,
) : (UiPreparedChange?) -> NativePresentationOwner {
    override fun invoke(nativeChange: UiPreparedChange?): NativePresentationOwner {
        // With a null change, the frame prepares a new one from the plan and column count.
        page.submit(nativeChange ?: frame.prepareLayout(plan, columns))
        // Diagnostics get the bounds of the slot that holds the filters: FIXED_FILTERS when
        // filters sit above results, otherwise RAIL.
        sidebarSurface()?.let {
            PickerDiagnostics.registerSourceSidebar(
                frame,
                plan,
                plan.bounds(
                    if (layout.filtersAboveResults) PickerSlot.FIXED_FILTERS
                    else PickerSlot.RAIL,
                ),
                it,
            )
        }
        NativeLayerOrder.reconcileSurfaceOrder(host)
        // Position recompute is best-effort; failures are ignored.
        runCatching { GameAccess.invoke(host.position, "recompute") }
        // sidebarSurface is called again here rather than reused. If it returns null, nothing is
        // added, but the existing roots are still published.
        sidebarSurface()?.let(sidebarRoots::add)
        return page.publishSidebar(sidebarRoots)
    }
}
