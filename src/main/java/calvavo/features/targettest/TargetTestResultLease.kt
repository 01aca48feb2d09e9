/*
 * Content lease that only reports its height; deactivate, reactivate and close do nothing.
 */
package calvavo.features.targettest

import calvavo.api.ui.UiContentLease

internal class TargetTestResultLease(
    override val contentHeight: Float
) : UiContentLease {
    override fun deactivate() = Unit
    override fun reactivate() = Unit
    override fun close() = Unit
}
