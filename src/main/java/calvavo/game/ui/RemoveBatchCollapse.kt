/*
 * Callback that invokes the captured collapse slot on the list.
 */
package calvavo.game.ui

internal class RemoveBatchCollapse(
    private val collapse: GameAccess.MethodSlot,
    private val list: Any?,
) : () -> Unit {
    override fun invoke() { collapse.invoke(list) }
}
