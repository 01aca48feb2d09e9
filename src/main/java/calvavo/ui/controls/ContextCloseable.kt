/*
 * Turns an AutoCloseable into a no-argument function that closes it.
 */
package calvavo.ui.controls

internal class ContextCloseable(private val receiver: AutoCloseable) : () -> Unit {
    override fun invoke() = receiver.close()
}
