/*
 * A lease with no side effects: its height is fixed from the budget height when it is built, and
 * deactivate, reactivate and close do nothing.
 */
package calvavo.features.production

import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation

class ContentLease private constructor(
    override val contentHeight: Float
) : UiContentLease {
    constructor(context: UiContentPreparation) :
        this(context.budget.height)

    override fun deactivate() = Unit

    override fun reactivate() = Unit

    override fun close() = Unit
}
