/*
 * Content lease whose height is read once from the budget at construction and then fixed; its
 * lifecycle hooks do nothing.
 */
package calvavo.features.production

import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation

class RowContentLease(context: UiContentPreparation) : UiContentLease {
    override val contentHeight: Float = context.budget.height
    override fun deactivate() = Unit
    override fun reactivate() = Unit
    override fun close() = Unit
}
