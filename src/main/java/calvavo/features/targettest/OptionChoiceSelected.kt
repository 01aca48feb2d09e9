/*
 * Choice handler that applies a choice to the shared filter state through
 * ProductionOrderExtraFilters.choose.
 */
package calvavo.features.targettest

import calvavo.features.production.ProductionOrderExtraFilters

internal class OptionChoiceSelected(
    private val state: ProductionOrderExtraFilters.State,
    private val definition: ProductionOrderExtraFilters.Definition,
    private val changed: () -> Unit
) : (Int) -> Unit {
    override fun invoke(choice: Int) {
        // The changed callback runs only when choose reports true, so a choice that changes
        // nothing triggers no refresh.
        if (ProductionOrderExtraFilters.choose(state, definition.id, choice)) changed()
    }
}
