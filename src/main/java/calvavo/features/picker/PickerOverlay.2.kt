/*
 * Extension helpers mount picker panels onto a host panel. One builds an overlay whose input and
 * content gates hold only while it stays a direct child of that host. Another wraps a filter rail
 * in a scroll container and keeps its offset per dialog. The third registers a rail fragment with
 * a layout, which then picks the plain or scrollable surface. Each helper adds its components
 * first and then reconciles the host's layer order.
 */
package calvavo.features.picker

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.ui.UiContentPreparation
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativeLayerOrder
import calvavo.game.ui.NativePanelTree
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.PanelLayout
import calvavo.ui.controls.PanelLayoutMeasurement
import calvavo.ui.layout.ContentBox

internal fun UIPanelAPI.attachOverlay(
    width: Float,
    height: Float,
    canInteract: () -> Boolean = { true },
    contentActive: () -> Boolean = canInteract,
    build: (CustomPanelAPI, PickerOverlay) -> Unit
): CustomPanelAPI {
    val host = this
    // A one-element holder lets the gate lambdas read the panel, which exists only after the
    // overlay has been passed to createCustom.
    val handle = arrayOfNulls<CustomPanelAPI>(1)
    val overlay: PickerOverlay = PickerOverlay(
        {
            // Both gates return false until the panel is stored and again once it is no longer a
            // direct child of host, so a detached overlay stops reacting.
            canInteract() && handle[0]?.let {
                NativePanelTree.isDirectChild(host, it)
            } == true
        },
        {
            contentActive() && handle[0]?.let {
                NativePanelTree.isDirectChild(host, it)
            } == true
        }
    )
    val panel = Global.getSettings()
        .createCustom(width, height, overlay)
    handle[0] = panel
    overlay.setPanel(panel!!)
    addComponent(panel)
    build(panel, overlay)
    return panel
}

internal fun UIPanelAPI.attachScrollableSidebar(
    x: Float, y: Float,
    measurement: PanelLayoutMeasurement,
    content: UIPanelAPI,
    dialog: UIPanelAPI
): UIPanelAPI {
    // The content is taken off this panel so it can be re-parented inside the scroll element
    // below.
    removeComponent(content)
    val rail = FilterRow(
        this,
        measurement.viewport.width,
        measurement.viewport.height,
        dialog,
        onChange = { NativePicker.requestEnhancedFiltersChanged(dialog) }
    )
    rail.setOpaque(true)
    val scroll = NativeControls.scrollContent(
        rail.panel,
        ContentBox(
            measurement.viewport.copy(),
            measurement.nativeContent.copy()
        )
    )
    content.position.setSize(
        measurement.nativeContent.width,
        measurement.nativeContent.height
    )
    scroll.element.addCustom(content, 0f)
    NativeControls.attach(rail.panel, scroll)
    rail.panel.position.inTL(x, y)
    // Restore the layer order after the scroll host was added.
    NativeLayerOrder.reconcileSurfaceOrder(this)
    // The offset saved for this dialog is restored here, and the after-advance hook keeps saving
    // it every frame, falling back to 0 when there is no scroller.
    scroll.scroller?.yOffset = NativePicker.sidebarScroll(dialog)
    rail.setAfterAdvance {
        runCatching {
            NativePicker.rememberSidebarScroll(
                dialog,
                scroll.scroller?.yOffset ?: 0f
            )
        }
    }
    return rail.panel
}

internal fun UIPanelAPI.mountPickerRail(
    x: Float, y: Float,
    measurement: PanelLayoutMeasurement,
    layout: PanelLayout,
    dialog: UIPanelAPI,
    context: UiContentPreparation
): PickerRailFragment {
    val rail = FilterRow(
        this,
        measurement.viewport.width,
        measurement.nativeContent.height,
        dialog,
        onChange = { NativePicker.requestEnhancedFiltersChanged(dialog) }
    )
    rail.setOpaque(true)
    rail.panel.position.inTL(x, y)
    layout.arrange(measurement)
    val lease = layout.insertFragment(rail, context)
    // When scrolling is required, the rail panel moves into a new scrollable sidebar, and that
    // sidebar becomes the surface recorded for the lease.
    val ownedSurface = if (measurement.scrollRequired) {
        attachScrollableSidebar(
            x,
            y,
            measurement,
            rail.panel,
            dialog
        ) as CustomPanelAPI
    } else {
        rail.panel
    }
    layout.recordSurface(lease, ownedSurface)
    NativeLayerOrder.reconcileSurfaceOrder(this)
    return PickerRailFragment(ownedSurface, lease)
}
