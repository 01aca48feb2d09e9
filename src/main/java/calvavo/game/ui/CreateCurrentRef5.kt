/*
 * Wraps a call to the table's current() as a parameterless function.
 */
package calvavo.game.ui

internal class CreateCurrentRef5(private val receiver: NativeCollectionTable) : () -> Unit {
    override fun invoke() {
        receiver.current()
    }
}
