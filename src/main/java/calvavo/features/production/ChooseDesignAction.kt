/*
 * Click action that chooses a design entry for its group, with combined set from the browse mode
 * at click time.
 */
package calvavo.features.production

import calvavo.features.production.ProductionOrderSourceTags.Group
import calvavo.features.production.ProductionOrderSourceView.BrowseState
import calvavo.features.production.ProductionOrderSourceView.Commands
import calvavo.sources.HullModSourceSelectionMode
import calvavo.sources.SourceCatalogs

internal class ChooseDesignAction(
    private val commands: Commands,
    private val designParents: Map<String, String>,
    private val group: Group,
    private val entry: SourceCatalogs.Entry,
    private val browse: BrowseState
) : () -> Unit {
    override fun invoke() {
        // The group id is mapped to its parent through designParents. A group with no mapping
        // falls back to its own id, so a top-level group passes itself.
        commands.chooseDesign(
            designParents[group.id] ?: group.id,
            entry.id,
            browse.mode == HullModSourceSelectionMode.COMBINED
        )
    }
}
