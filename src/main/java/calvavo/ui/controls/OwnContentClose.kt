/*
 * Closes the held content lease when invoked, as a no-argument callback.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiContentLease

internal class OwnContentClose(
    private val receiver: UiContentLease,
) : () -> Unit {
    override fun invoke() = receiver.close()
}
