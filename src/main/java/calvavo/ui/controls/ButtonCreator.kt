/*
 * Adapts create to the holder-and-display-text callback shape, binding text, color, size, filter
 * style and font path up front so that only the holder and the display string change per call.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI

import java.awt.Color

internal class ButtonCreator(private val text: String?, private val color: Color?, private val width: Float, private val height: Float, private val nativeFilterStyle: Boolean, private val fontPath: String?) : (TooltipMakerAPI, String) -> ButtonAPI {
    override fun invoke(holder: TooltipMakerAPI, display: String): ButtonAPI =
        create(text, color, width, height, nativeFilterStyle, fontPath, holder, display)
}
