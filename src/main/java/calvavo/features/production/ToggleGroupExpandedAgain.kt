/*
 * Click action that adds or removes a group id in the shared browse expanded set, depending on the
 * expanded state captured at construction, then calls browseChanged.
 */
package calvavo.features.production

import calvavo.features.production.ProductionOrderSourceTags.Group
import calvavo.features.production.ProductionOrderSourceView.BrowseState
import calvavo.features.production.ProductionOrderSourceView.Commands

internal class ToggleGroupExpandedAgain(
    private val browse: BrowseState,
    private val isExpanded: Boolean,
    private val group: Group,
    private val commands: Commands
) : () -> Unit {
    override fun invoke() {
        // While the search query is non-blank, this returns early and leaves the expanded set
        // untouched, and browseChanged is not called.
        if (browse.query.isNotBlank()) {
            return
        }
        if (isExpanded) {
            browse.expanded.remove(group.id)
        } else {
            browse.expanded.add(group.id)
        }
        commands.browseChanged()
    }
}
