/*
 * Wraps closing a tree handle as a no-argument action.
 */
package calvavo.features.production

import calvavo.api.ui.UiTreeHandle

private class HandleCloseAction(
    private val receiver: UiTreeHandle
) : () -> Unit {
    override fun invoke() = receiver.close()
}
