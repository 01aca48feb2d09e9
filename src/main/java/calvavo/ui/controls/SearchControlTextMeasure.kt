/*
 * Delegates text width measurement to the control's measure method.
 */
package calvavo.ui.controls

private class SearchControlTextMeasure(private val control: SearchControl) : (String) -> Float {
    override fun invoke(text: String): Float = control.measure(text)
}
