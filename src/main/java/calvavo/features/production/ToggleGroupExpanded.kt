/*
 * Click action that expands or collapses a group by adding or removing its id in the shared browse
 * expanded set. It then reports the change through browseChanged.
 */
package calvavo.features.production

import calvavo.features.production.ProductionOrderSourceTags.Group
import calvavo.features.production.ProductionOrderSourceView.BrowseState
import calvavo.features.production.ProductionOrderSourceView.Commands

internal class ToggleGroupExpanded(
    private val browse: BrowseState,
    private val isExpanded: Boolean,
    private val group: Group,
    private val commands: Commands
) : () -> Unit {
    override fun invoke() {
        // Groups can only be toggled while no search query is active.
        if (browse.query.isNotBlank()) {
            return
        }

        // isExpanded is fixed at construction, so invoking the same instance twice repeats the
        // same add or remove rather than toggling back.
        if (isExpanded) {
            browse.expanded.remove(group.id)
        } else {
            browse.expanded.add(group.id)
        }

        commands.browseChanged()
    }
}
