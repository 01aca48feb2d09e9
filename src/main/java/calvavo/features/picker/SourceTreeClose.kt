/*
 * Callback that closes the given source tree slot when invoked.
 */
package calvavo.features.picker

import calvavo.ui.controls.SourceTreeSlot

internal class SourceTreeClose(private val receiver: SourceTreeSlot) : () -> Unit {
    override fun invoke() {
        receiver.close()
    }
}
