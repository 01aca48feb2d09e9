/*
 * Selects a view in the source-browse state and flags a presentation-only refresh, unless the view
 * is already selected and mounted with the current query.
 */
package calvavo.ui.controls

import calvavo.sources.HullModSourceView

internal class ViewSwitch(
    private val owner: ModSourceTree,
    private val view: HullModSourceView,
) : () -> Unit {
    override fun invoke() {
        if (owner.state.sourceBrowse.view != view || owner.mountedView != view ||
            owner.mountedQuery != owner.state.sourceBrowse.query
        ) {
            owner.state.sourceBrowse.view = view
            owner.presentationOnly = true
        }
    }
}
