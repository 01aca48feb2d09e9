/*
 * Wraps the priorities control publish step as a no-argument callback that forwards every captured
 * input to WeaponPickerLayout.publishPriorities. Geometry and state values are captured once. The
 * host, origin, callback and prepared-control refs are passed as boxes, so their contents at
 * invocation time decide what the publish sees. That includes temporary overrides set by any other
 * holder of the same refs.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiContentLease
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.PickerLayoutSpec
import calvavo.ui.layout.ResponsiveMetrics

internal class PublishPrioritiesRef(
    private val metrics: ResponsiveMetrics,
    private val layout: PickerLayoutSpec,
    private val priorityBounds: LayoutRect,
    private val toolbarHeadingOffset: Float,
    private val row: Float,
    private val state: WeaponState,
    private val controlHost: Ref.ObjectRef<UIPanelAPI>,
    private val heading: Float,
    private val hostOffsetX: Float,
    private val controlOriginX: Ref.FloatRef,
    private val hostOffsetY: Float,
    private val controlOriginY: Ref.FloatRef,
    private val picker: UIPanelAPI,
    private val controlQualification: Ref.ObjectRef<() -> Boolean>,
    private val controlContentActive: Ref.ObjectRef<() -> Boolean>,
    private val preparedControls: Ref.ObjectRef<List<UiContentLease>>
) : () -> Unit {
    /**
     * The call is identical on every invocation, and nothing from a previous run is remembered
     * here.
     */
    override fun invoke() {
        WeaponPickerLayout.publishPriorities(
            metrics,
            layout,
            priorityBounds,
            toolbarHeadingOffset,
            row,
            state,
            controlHost,
            heading,
            hostOffsetX,
            controlOriginX,
            hostOffsetY,
            controlOriginY,
            picker,
            controlQualification,
            controlContentActive,
            preparedControls
        )
    }
}
