/*
 * Click action for a mod row that passes the entry key as the mod id to selectMod, together with
 * the full list of mod choices.
 */
package calvavo.features.production

import java.util.AbstractMap.SimpleImmutableEntry

import calvavo.features.production.ProductionOrderSourceView.BrowseState
import calvavo.features.production.ProductionOrderSourceView.Commands
import calvavo.sources.HullModSourceSelectionMode

internal class SelectModAction(
    private val entry: SimpleImmutableEntry<String, String>,
    private val browse: BrowseState,
    private val commands: Commands,
    private val modChoices: List<SimpleImmutableEntry<String, String>>
) : () -> Unit {
    override fun invoke() {
        // combined is read from the browse mode at click time, not when the row was built. A mode
        // switch made afterwards still applies.
        selectMod(
            commands = commands,
            modChoices = modChoices,
            modId = entry.key,
            combined = browse.mode == HullModSourceSelectionMode.COMBINED
        )
    }
}
