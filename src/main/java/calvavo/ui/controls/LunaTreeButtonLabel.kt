/*
 * Computes a tree button's label lazily, fitting the text to the width left for text inside the
 * button and to its height.
 */
package calvavo.ui.controls

import calvavo.game.ui.NativeControls
import calvavo.ui.style.Typography

internal class LunaTreeButtonLabel(private val text: String, private val width: Float, private val height: Float) : () -> String {
    override fun invoke(): String = Typography.fitNativeButtonFallback(text, NativeControls.controlTextWidth(width), height)
}
