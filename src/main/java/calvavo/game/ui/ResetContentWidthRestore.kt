/*
 * Sets the list's item width back to the given value and drops the list's entry from
 * originalItemWidths.
 */
package calvavo.game.ui

internal class ResetContentWidthRestore(
    private val list: Any?,
    private val width: Float,
) : () -> Unit {
    override fun invoke() {
        NativeTableAdapter.setItemWidth(list, width)
        NativeTableAdapter.originalItemWidths.remove(list)
    }
}
