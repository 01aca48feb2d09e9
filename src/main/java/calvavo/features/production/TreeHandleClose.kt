/*
 * Wraps a tree handle so that closing it becomes a plain callback.
 */
package calvavo.features.production

import calvavo.api.ui.UiTreeHandle

private class TreeHandleClose(private val handle: UiTreeHandle) : () -> Unit {
    override fun invoke() { handle.close() }
}
