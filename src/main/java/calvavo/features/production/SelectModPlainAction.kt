/*
 * Click action for a mod row that calls selectMod with the entry key as the mod id and combined
 * always false, whatever the browse mode.
 */
package calvavo.features.production

import java.util.AbstractMap.SimpleImmutableEntry

import calvavo.features.production.ProductionOrderSourceView.Commands

internal class SelectModPlainAction(
    private val entry: SimpleImmutableEntry<String, String>,
    private val commands: Commands,
    private val modChoices: List<SimpleImmutableEntry<String, String>>
) : () -> Unit {
    override fun invoke() {
        selectMod(
            commands = commands,
            modChoices = modChoices,
            modId = entry.key,
            combined = false
        )
    }
}
