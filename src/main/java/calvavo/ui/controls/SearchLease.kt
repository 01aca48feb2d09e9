/*
 * Lease that delegates to the owner's sourceSearch but reports the preparation budget height; when
 * it is disabled, it clears the pending entry and presentationOnly before passing the flag on.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation

internal class SearchLease(private val owner: ModSourceTree, context: UiContentPreparation) :
    UiContentLease by owner.sourceSearch {
    override val contentHeight = context.budget.height
    override fun setEnabled(value: Boolean) {
        if (!value) {
            owner.pending = null
            owner.presentationOnly = false
        }
        owner.sourceSearch.setEnabled(value)
    }
}
