/*
 * Wraps a function as an OverlayBehavior that forwards every event and its context to it, on layer
 * 20 by default.
 */
package calvavo.features.picker

import com.fs.starfarer.api.input.InputEventAPI
import calvavo.ui.input.UiCommand

internal class InputBehavior(
    override val layer: Int = 20,
    private val input: (OverlayContext, InputEventAPI) -> UiCommand?,
) : OverlayBehavior {
    override fun command(context: OverlayContext, event: InputEventAPI): UiCommand? = input(context, event)
}
