/*
 * Publishes the picker toolbar onto a given surface and returns the lease produced for it. It
 * follows the same redirect-then-reset pattern as the editor publisher. The caller's Ref boxes are
 * aimed at the surface, the toolbar port origin and the supplied predicates. They are then passed
 * with the layout spec, toolbar cells, frame, state and texts to
 * WingPickerLayout.preparePublishToolbar. After that call the boxes return to the picker host, a
 * zero origin and always-false predicates.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import kotlin.jvm.internal.Ref

import calvavo.api.ui.UiContentLease
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.PickerLayoutSpec

internal class ToolbarPublisher(
    private val controlQualification: Ref.ObjectRef<() -> Boolean>,
    private val controlContentActive: Ref.ObjectRef<() -> Boolean>,
    private val controlHost: Ref.ObjectRef<UIPanelAPI?>,
    private val controlOriginX: Ref.FloatRef,
    private val toolbarPortBounds: LayoutRect,
    private val controlOriginY: Ref.FloatRef,
    private val host: UIPanelAPI,
    private val layout: PickerLayoutSpec,
    private val toolbarCells: List<LayoutRect>,
    private val row: Float,
    private val picker: UIPanelAPI,
    private val frame: NativePicker.Frame,
    private val state: WingState,
    private val sourceText: String,
    private val hostOffsetX: Float,
    private val hostOffsetY: Float,
    private val clearText: String,
    private val session: PickerIntegration.Session
) : (CustomPanelAPI, () -> Boolean, () -> Boolean) -> UiContentLease {
    /**
     * The lease comes straight from preparePublishToolbar. Nothing here keeps or releases it.
     */
    override fun invoke(
        surface: CustomPanelAPI,
        qualified: () -> Boolean,
        contentActive: () -> Boolean
    ): UiContentLease {
        // The predicates and surface go into the boxes before the call, since
        // preparePublishToolbar gets the boxes, not snapshots of them.
        controlQualification.element = qualified
        controlContentActive.element = contentActive
        controlHost.element = surface
        // The origin is the toolbar port's top-left, uncorrected by hostOffsetX/Y. Those offsets
        // are passed separately.
        controlOriginX.element = toolbarPortBounds.x
        controlOriginY.element = toolbarPortBounds.y
        // The finally block resets the boxes whether preparePublishToolbar returns or throws, so a
        // failed publish cannot leave them aimed at this surface.
        return try {
            WingPickerLayout.preparePublishToolbar(
                layout,
                toolbarCells,
                controlHost,
                row,
                picker,
                controlQualification,
                controlContentActive,
                frame,
                state,
                sourceText,
                hostOffsetX,
                controlOriginX,
                hostOffsetY,
                controlOriginY,
                clearText,
                session
            )
        } finally {
            // Point the shared control state back at the picker host once the toolbar is published.
            controlHost.element = host
            // The reset uses fixed defaults and does not restore the values held before invoke.
            controlOriginX.element = 0f
            controlOriginY.element = 0f
            controlQualification.element = ToolbarNotQualified
            controlContentActive.element = ToolbarNotContentActive
        }
    }
}
