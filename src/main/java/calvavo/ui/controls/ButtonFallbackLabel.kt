/*
 * Defers the call to fallbackLabel until the label is needed, passing along the icon fallback
 * text, text, font path and size.
 */
package calvavo.ui.controls

internal class ButtonFallbackLabel(private val iconFallbackText: String?, private val text: String, private val fontPath: String?, private val height: Float, private val width: Float) : () -> String {
    override fun invoke(): String = fallbackLabel(iconFallbackText, text, fontPath, height, width)
}
