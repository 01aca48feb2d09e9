/*
 * Lease reporting a fixed content height, whose deactivate, reactivate and close calls all do
 * nothing.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiContentLease

private class PassiveContentLease(override val contentHeight: Float) : UiContentLease {
    override fun deactivate() = Unit

    override fun reactivate() = Unit

    override fun close() = Unit
}
