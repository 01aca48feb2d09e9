/*
 * Lease that binds one mounted tree body to its ModSourceTree by token identity: reactivate
 * publishes the body's view, query, scroller and selection group to the owner, and deactivate
 * saves the scroll offset and drops this token's pending entry.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.sources.HullModSourceView
import calvavo.ui.style.LunaTreeStyle

internal class BodyContentLease(
    preparation: UiContentPreparation,
    private val owner: ModSourceTree,
    private val token: Any,
    private val mountedView: HullModSourceView,
    private val treeControl: SourceTreeControl,
    private val mountedQuery: String,
    private val selectionGroup: SelectionVisualGroup<LunaTreeStyle.Highlight>,
) : UiContentLease {
    override val contentHeight = preparation.budget.height
    override fun deactivate() {
        if (owner.pending?.owner === token) owner.pending = null
        owner.state.sourceBrowse.scroll.save(mountedView, treeControl.scroll.scroller?.yOffset)
    }

    override fun reactivate() {
        owner.bodyOwner = token
        owner.mountedView = mountedView
        owner.mountedQuery = mountedQuery
        owner.sourceScroller = treeControl.scroll.scroller
        owner.bodySelection = selectionGroup
    }

    override fun close() {
        // The identity check keeps a stale lease from clearing fields that a newer body has since
        // claimed; mountedView and mountedQuery are left untouched.
        if (owner.bodyOwner === token) {
            owner.bodyOwner = null
            owner.sourceScroller = null
            owner.bodySelection = null
        }
    }
}
