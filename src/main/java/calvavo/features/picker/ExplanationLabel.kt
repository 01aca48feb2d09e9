/*
 * Deferred action that draws the empty-result explanation text at the explanation rect's position
 * and width through WeaponPickerLayout.label, using the shared host and origin holders as they
 * stand when invoked.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.geometry.LayoutRect

class ExplanationLabel(
    val emptyExplanation: String,
    val explanation: LayoutRect,
    val controlHost: Ref.ObjectRef<UIPanelAPI>,
    val heading: Float,
    val hostOffsetX: Float,
    val controlOriginX: Ref.FloatRef,
    val hostOffsetY: Float,
    val controlOriginY: Ref.FloatRef
) : () -> Unit {
    override fun invoke() {
        WeaponPickerLayout.label(controlHost, heading, hostOffsetX, controlOriginX, hostOffsetY, controlOriginY, emptyExplanation, explanation.x, explanation.y, explanation.width)
    }
}
