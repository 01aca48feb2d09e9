/*
 * Declares the hooks an overlay can take part in; only layer must be supplied. Every other member
 * has a default that does nothing, and command returns null, so an implementer overrides just what
 * it uses.
 */
package calvavo.features.picker

import com.fs.starfarer.api.input.InputEventAPI
import calvavo.ui.input.UiCommand

interface OverlayBehavior {
    val layer: Int

    fun observeInput(event: InputEventAPI) {}

    fun render(context: OverlayContext, alphaMult: Float) {}

    fun command(context: OverlayContext, event: InputEventAPI): UiCommand? = null

    fun advance(context: OverlayContext, amount: Float) {}

    fun cancel() {}
}
