/*
 * Finishes a picker layout pass by submitting a layout change to the page, registering the
 * captured sidebar surface with diagnostics, reconciling layer order, re-placing sort popups and
 * publishing the sidebar roots. The surface comes through a shared reference cell that may still
 * be empty; if so, registration and adding it to the roots are skipped.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.diagnostics.ui.PickerDiagnostics
import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativeLayerOrder
import calvavo.game.ui.NativePresentationOwner
import calvavo.ui.controls.UiPreparedChange
import calvavo.ui.layout.PickerChromeGeometry
import calvavo.ui.layout.PickerLayoutPlan
import calvavo.ui.layout.PickerLayoutSpec
import calvavo.ui.layout.PickerSlot

/** Source-sidebar publication. */
internal class SidebarPublication(
    private val page: PickerPageAssembly,
    private val frame: NativePicker.Frame,
    private val plan: PickerLayoutPlan,
    private val g: PickerChromeGeometry,
    private val sidebarSurface: Ref.ObjectRef<UIComponentAPI?>,
    private val host: UIPanelAPI,
    private val popups: List<WeaponSortControl>,
    private val sidebarRoots: MutableList<UIComponentAPI>,
    private val spec: PickerLayoutSpec,
) : (UiPreparedChange?) -> NativePresentationOwner {
    /** Submit the source layout and publish the sidebar roots. */
    override fun invoke(nativeChange: UiPreparedChange?): NativePresentationOwner {
        // A change supplied by the caller is used as is; otherwise the frame prepares one from the
        // plan and the geometry's column count.
        val change = nativeChange ?: frame.prepareLayout(plan, g.columns)
        page.submit(change)
        val surface = sidebarSurface.element
        if (surface != null) {
            PickerDiagnostics.registerSourceSidebar(
                frame,
                plan,
                plan.bounds(if (spec.filtersAboveResults) {
                    PickerSlot.FIXED_FILTERS
                } else {
                    PickerSlot.RAIL
                }),
                surface,
            )
        }
        NativeLayerOrder.reconcileSurfaceOrder(host)
        popups.forEach { it.updatePlacement() }
        // The recompute call is made by name, and runCatching swallows any failure so publication
        // still goes ahead.
        runCatching { GameAccess.invoke(host.position, "recompute") }
        // The surface is appended to the caller-owned roots list in place, so the list passed to
        // publishSidebar includes it.
        sidebarSurface.element?.let(sidebarRoots::add)
        return page.publishSidebar(sidebarRoots)
    }
}
