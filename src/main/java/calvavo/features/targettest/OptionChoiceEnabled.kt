/*
 * Predicate for whether an extra-filter choice counts as enabled: while the definition is inactive
 * every choice passes, otherwise only selected choices do.
 */
package calvavo.features.targettest

import calvavo.features.production.ProductionOrderExtraFilters

internal class OptionChoiceEnabled(
    private val definition: ProductionOrderExtraFilters.Definition,
    private val state: ProductionOrderExtraFilters.State
) : (Int) -> Boolean {
    override fun invoke(choice: Int): Boolean =
        !definition.active(state) || definition.selected(state, choice)
}
