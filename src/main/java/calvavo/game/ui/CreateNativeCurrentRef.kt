/*
 * Invokes current() on the stored table whenever this function runs.
 */
package calvavo.game.ui

internal class CreateNativeCurrentRef(private val receiver: NativeCollectionTable) : () -> Unit {
    override fun invoke() {
        receiver.current()
    }
}
