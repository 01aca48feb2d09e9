/*
 * Measures text by invoking the width slot with the stored font and the string, then casting the
 * result to Float.
 */
package calvavo.game.ui

private class MeasureWidthFunction(
    private val width: GameAccess.MethodSlot,
    private val font: Any,
) : (String) -> Float {
    override fun invoke(text: String): Float {
        return width.invoke(font, text) as Float
    }
}
