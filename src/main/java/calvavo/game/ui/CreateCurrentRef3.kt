/*
 * Wraps the given table's current() call as a no-argument function.
 */
package calvavo.game.ui

internal class CreateCurrentRef3(private val receiver: NativeCollectionTable) : () -> Unit {
    override fun invoke() {
        receiver.current()
    }
}
