/*
 * Runs the editor publish step with the shared control refs temporarily pointing at a given
 * surface, that surface's qualification and active callbacks, and the editor bounds origin. The
 * refs are mutable boxes rather than values. Code that reads them during
 * WeaponPickerLayout.publishEditor sees the temporary values. Afterwards it sees the constructor
 * host, a zero origin and the always-false callbacks.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiContentLease
import calvavo.geometry.LayoutRect
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.SearchControl
import calvavo.ui.layout.ResponsiveMetrics

/**
 * Layout inputs are fixed at construction, while the surface and its callbacks are supplied on
 * each invocation.
 */
internal class PrepareControlPublisher(
    private val controlQualification: Ref.ObjectRef<() -> Boolean>,
    private val controlContentActive: Ref.ObjectRef<() -> Boolean>,
    private val controlHost: Ref.ObjectRef<UIPanelAPI>,
    private val controlOriginX: Ref.FloatRef,
    private val editorBounds: LayoutRect,
    private val controlOriginY: Ref.FloatRef,
    private val host: UIPanelAPI,
    private val searchCell: LayoutRect,
    private val row: Float,
    private val state: WeaponState,
    private val metrics: ResponsiveMetrics,
    private val session: PickerIntegration.Session,
    private val picker: UIPanelAPI,
    private val preparedControls: Ref.ObjectRef<List<UiContentLease>>,
    private val hostOffsetX: Float,
    private val hostOffsetY: Float
) : (CustomPanelAPI, () -> Boolean, () -> Boolean) -> Pair<FilterRow, SearchControl> {
    override fun invoke(
        surface: CustomPanelAPI,
        qualified: () -> Boolean,
        active: () -> Boolean
    ): Pair<FilterRow, SearchControl> {
        // All five overrides are set before publishing. With editorBounds at x 120, y 40, the
        // publish call sees an origin of (120, 40) instead of (0, 0).
        controlQualification.element = qualified
        controlContentActive.element = active
        controlHost.element = surface
        controlOriginX.element = editorBounds.x
        controlOriginY.element = editorBounds.y
        try {
            // The pair from publishEditor is returned unchanged, and the finally block still runs
            // after the return or after a thrown exception.
            return WeaponPickerLayout.publishEditor(
                searchCell,
                row,
                state,
                host,
                metrics,
                session,
                controlHost,
                picker,
                controlQualification,
                controlContentActive,
                preparedControls,
                hostOffsetX,
                controlOriginX,
                hostOffsetY,
                controlOriginY
            )
        } finally {
            // Restore the default host, origin and admission callbacks after publishing.
            controlHost.element = host
            // Because this runs in finally, a failing publish cannot leave this call's surface,
            // origin or callbacks in the refs for later readers.
            controlOriginX.element = 0f
            controlOriginY.element = 0f
            controlQualification.element = PrepareQualifiedOff
            controlContentActive.element = PrepareActiveOff
        }
    }
}
