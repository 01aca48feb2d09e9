/*
 * Implements a content lease by forwarding each lifecycle call to preparedTree, so implementers
 * supply only that tree.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiContentLease

internal interface UiPreparedContentLease : UiContentLease {
    val preparedTree: UiPreparedTree

    /**
     * Enabling or disabling always keeps the tree visible.
     */
    override fun setEnabled(value: Boolean) =
        preparedTree.setAvailability(value, visible = true)

    override fun activate() = preparedTree.activate()

    override fun published() = preparedTree.published()

    override fun deactivate() = preparedTree.deactivate()

    override fun reactivate() = preparedTree.reactivate()
}
