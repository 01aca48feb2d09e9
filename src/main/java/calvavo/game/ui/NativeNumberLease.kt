/*
 * Wraps a fixed height and three optional callbacks as a UiContentLease: deactivate, reactivate
 * and published each run one callback, which does nothing by default, and close does nothing.
 */
package calvavo.game.ui

import calvavo.api.ui.UiContentLease

class NativeNumberLease(
    override val contentHeight: Float,
    private val pause: () -> Unit = {},
    private val resume: () -> Unit = {},
    private val published: () -> Unit = {},
) : UiContentLease {
    override fun deactivate() {
        pause()
    }

    override fun reactivate() {
        resume()
    }

    override fun published() {
        // The property shares the member function's name, so invoke it explicitly.
        published.invoke()
    }

    override fun close() {}
}
