/*
 * A text measure that reports zero width for any string.
 */
package calvavo.ui.controls

private object SearchControlCancelInputMeasure : (String) -> Float {
    override fun invoke(text: String): Float = 0f
}
