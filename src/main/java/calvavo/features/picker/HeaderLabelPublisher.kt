/*
 * Publishes the wing-results header label onto a surface. It briefly points the shared host and
 * origin boxes at that surface and at the header port's top-left. After prepareLabel returns or
 * throws, the boxes go back to the picker host and a zero origin.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import kotlin.jvm.internal.Ref

import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.ui.layout.PickerResultRhythm

internal class HeaderLabelPublisher(
    private val controlHost: Ref.ObjectRef<UIPanelAPI?>,
    private val controlOriginX: Ref.FloatRef,
    private val headerPortBounds: LayoutRect,
    private val controlOriginY: Ref.FloatRef,
    private val matches: Int,
    private val headerBounds: LayoutRect,
    private val heading: Float,
    private val host: UIPanelAPI,
    private val hostOffsetX: Float,
    private val hostOffsetY: Float
) : (CustomPanelAPI) -> Unit {
    override fun invoke(surface: CustomPanelAPI) {
        controlHost.element = surface
        controlOriginX.element = headerPortBounds.x
        controlOriginY.element = headerPortBounds.y
        try {
            // These locals copy the fields. The Ref locals are the same box objects, so anything
            // written through them still reaches the shared state.
            val controlHostRef = controlHost
            val headingValue = heading
            val hostOffsetXValue = hostOffsetX
            val controlOriginXRef = controlOriginX
            val hostOffsetYValue = hostOffsetY
            val controlOriginYRef = controlOriginY
            // Zero matches selects the empty message. Any other count, such as 3, fills the
            // wingCount template with count = 3.
            val labelText = if (matches == 0) I18n.text("results.emptyWings")
            else I18n.text("results.wingCount", "count" to matches)
            // The label takes the header's left edge and width, and its top is computed from
            // headerBounds and heading by PickerResultRhythm.labelTop.
            WingPickerLayout.prepareLabel(controlHostRef, headingValue, hostOffsetXValue, controlOriginXRef, hostOffsetYValue, controlOriginYRef, labelText, headerBounds.x, PickerResultRhythm.labelTop(headerBounds, heading), headerBounds.width)
        } finally {
            controlHost.element = host
            controlOriginX.element = 0f
            controlOriginY.element = 0f
        }
    }
}
