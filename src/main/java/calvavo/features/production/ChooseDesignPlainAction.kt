/*
 * Click action that chooses a design entry with combined always false. The group id resolves to
 * its parent from designParents, or to itself when it has no mapping.
 */
package calvavo.features.production

import calvavo.features.production.ProductionOrderSourceTags.Group
import calvavo.features.production.ProductionOrderSourceView.Commands
import calvavo.sources.SourceCatalogs

internal class ChooseDesignPlainAction(
    private val commands: Commands,
    private val designParents: Map<String, String>,
    private val group: Group,
    private val entry: SourceCatalogs.Entry
) : () -> Unit {
    override fun invoke() {
        commands.chooseDesign(
            designParents[group.id] ?: group.id,
            entry.id,
            false
        )
    }
}
