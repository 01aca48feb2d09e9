/*
 * Callback that removes buttons[index] from the list through the captured remove slot.
 */
package calvavo.game.ui

internal class RemoveBatchRemoveIndex(
    private val remove: GameAccess.MethodSlot,
    private val list: Any?,
    private val buttons: List<Any?>,
) : (Int) -> Unit {
    override fun invoke(index: Int) { remove.invoke(list, buttons[index]) }
}
