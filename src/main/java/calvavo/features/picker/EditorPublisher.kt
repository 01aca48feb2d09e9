/*
 * Publishes the picker's search editor onto a given surface by briefly redirecting mutable control
 * state that the caller owns. The Ref boxes first point at the surface, the editor port origin and
 * the caller's predicates. WingPickerLayout.preparePublishEditor then gets the boxes themselves,
 * and afterwards they are reset. The reset writes fixed defaults rather than restoring earlier
 * contents, so a nested publish would leave an outer one seeing idle values.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import kotlin.jvm.internal.Ref

import calvavo.geometry.LayoutRect
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.SearchControl
import calvavo.ui.layout.ResponsiveMetrics

internal class EditorPublisher(
    private val controlQualification: Ref.ObjectRef<() -> Boolean>,
    private val controlContentActive: Ref.ObjectRef<() -> Boolean>,
    private val controlHost: Ref.ObjectRef<UIPanelAPI?>,
    private val controlOriginX: Ref.FloatRef,
    private val editorPortBounds: LayoutRect,
    private val controlOriginY: Ref.FloatRef,
    private val host: UIPanelAPI,
    private val searchBounds: LayoutRect,
    private val row: Float,
    private val picker: UIPanelAPI,
    private val state: WingState,
    private val metrics: ResponsiveMetrics,
    private val session: PickerIntegration.Session,
    private val hostOffsetX: Float,
    private val hostOffsetY: Float
) : (CustomPanelAPI, () -> Boolean, () -> Boolean) -> Pair<FilterRow, SearchControl> {
    /**
     * Returns the filter row and search control built by preparePublishEditor. The boxes hold
     * editor values only while that call runs.
     */
    override fun invoke(
        surface: CustomPanelAPI,
        qualified: () -> Boolean,
        contentActive: () -> Boolean
    ): Pair<FilterRow, SearchControl> {
        // All five boxes must be filled before the call, because preparePublishEditor receives the
        // boxes rather than their current values.
        controlQualification.element = qualified
        controlContentActive.element = contentActive
        controlHost.element = surface
        // The origin is the editor port's top-left with no host offset added. For example, a port
        // at (120, 40) gives an origin of (120, 40).
        controlOriginX.element = editorPortBounds.x
        controlOriginY.element = editorPortBounds.y
        // try/finally runs the reset even when preparePublishEditor throws, and the exception
        // still propagates to the caller.
        return try {
            WingPickerLayout.preparePublishEditor(
                controlHost,
                searchBounds,
                row,
                picker,
                controlQualification,
                controlContentActive,
                state,
                host,
                metrics,
                session,
                hostOffsetX,
                controlOriginX,
                hostOffsetY,
                controlOriginY
            )
        } finally {
            // Point the shared control state back at the picker host once the editor is published.
            controlHost.element = host
            // A zero origin and the always-false predicates are the idle defaults, not whatever
            // the boxes held before invoke.
            controlOriginX.element = 0f
            controlOriginY.element = 0f
            controlQualification.element = EditorNotQualified
            controlContentActive.element = EditorNotContentActive
        }
    }
}
