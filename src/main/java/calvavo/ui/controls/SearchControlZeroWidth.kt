/*
 * A measure that reports zero width for every string.
 */
package calvavo.ui.controls

private object SearchControlZeroWidth : (String) -> Float {
    override fun invoke(text: String): Float = 0f
}
