/*
 * Wraps the favorite control publish step as a no-argument callback that forwards every captured
 * input to WeaponPickerLayout.publishFavorite. Bounds, offsets, metrics and state are fixed at
 * construction. The host, origin, callback and prepared-control refs are read through their boxes
 * at call time. Running it while another holder of the same refs has overridden them therefore
 * publishes against those overridden values.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiContentLease
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.PickerLayoutSpec
import calvavo.ui.layout.ResponsiveMetrics

internal class PublishFavoriteRef(
    private val metrics: ResponsiveMetrics,
    private val layout: PickerLayoutSpec,
    private val currentBounds: LayoutRect,
    private val toolbarHeadingOffset: Float,
    private val row: Float,
    private val controlHost: Ref.ObjectRef<UIPanelAPI>,
    private val heading: Float,
    private val hostOffsetX: Float,
    private val controlOriginX: Ref.FloatRef,
    private val hostOffsetY: Float,
    private val controlOriginY: Ref.FloatRef,
    private val picker: UIPanelAPI,
    private val controlQualification: Ref.ObjectRef<() -> Boolean>,
    private val controlContentActive: Ref.ObjectRef<() -> Boolean>,
    private val preparedControls: Ref.ObjectRef<List<UiContentLease>>,
    private val state: WeaponState
) : () -> Unit {
    /**
     * Arguments are forwarded in the order publishFavorite expects, and each call publishes again
     * from the same captured inputs.
     */
    override fun invoke() {
        WeaponPickerLayout.publishFavorite(
            metrics,
            layout,
            currentBounds,
            toolbarHeadingOffset,
            row,
            controlHost,
            heading,
            hostOffsetX,
            controlOriginX,
            hostOffsetY,
            controlOriginY,
            picker,
            controlQualification,
            controlContentActive,
            preparedControls,
            state
        )
    }
}
