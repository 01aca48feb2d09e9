/*
 * Decides whether an input event triggers the target-test action: either the event maps to the LAB
 * command in panel scope, or it is a shift-click inside the button rectangle.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.input.InputEventAPI
import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry
import calvavo.ui.input.InputActionId
import calvavo.ui.input.InputActions
import calvavo.ui.input.InputScope

internal object TargetTestRefitGesture {
    fun matches(event: InputEventAPI, button: LayoutRect): Boolean =
        InputActions.command(event, InputScope.PANEL) == InputActionId.LAB ||
            (InputActions.shiftClick(event) &&
                RectGeometry.contains(button, event.x, event.y))
}
