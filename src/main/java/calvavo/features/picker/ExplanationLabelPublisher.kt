/*
 * Publishes the empty-results explanation label onto a surface. It briefly aims the shared host
 * and origin boxes at it, then resets them to the picker host and a zero origin even on failure.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import kotlin.jvm.internal.Ref

import calvavo.geometry.LayoutRect

internal class ExplanationLabelPublisher(
    private val controlHost: Ref.ObjectRef<UIPanelAPI?>,
    private val controlOriginX: Ref.FloatRef,
    private val explanation: LayoutRect,
    private val hostOffsetX: Float,
    private val controlOriginY: Ref.FloatRef,
    private val hostOffsetY: Float,
    private val emptyExplanation: String,
    private val host: UIPanelAPI,
    private val heading: Float
) : (CustomPanelAPI) -> Unit {
    override fun invoke(surface: CustomPanelAPI) {
        controlHost.element = surface
        // Unlike the header publisher, this origin includes the host offset. An explanation at x =
        // 40 with hostOffsetX = 12 gives an origin x of 52.
        controlOriginX.element = explanation.x + hostOffsetX
        controlOriginY.element = explanation.y + hostOffsetY
        try {
            // The label uses the explanation rect's own x, y and width, and the host offsets are
            // also passed separately.
            WingPickerLayout.prepareLabel(controlHost, heading, hostOffsetX, controlOriginX, hostOffsetY, controlOriginY, emptyExplanation, explanation.x, explanation.y, explanation.width)
        } finally {
            controlHost.element = host
            controlOriginX.element = 0f
            controlOriginY.element = 0f
        }
    }
}
