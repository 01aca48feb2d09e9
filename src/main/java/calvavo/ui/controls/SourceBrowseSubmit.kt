/*
 * Submits an action for a view unless that view is already selected and mounted with the current
 * query, in which case the action is dropped.
 */
package calvavo.ui.controls

import calvavo.sources.HullModSourceView

internal class SourceBrowseSubmit(
    private val owner: ModSourceTree,
    private val view: HullModSourceView,
) : (() -> Unit) -> Unit {
    override fun invoke(action: () -> Unit) {
        if (owner.state.sourceBrowse.view != view || owner.mountedView != view ||
            owner.mountedQuery != owner.state.sourceBrowse.query
        ) owner.submit(action)
    }
}
