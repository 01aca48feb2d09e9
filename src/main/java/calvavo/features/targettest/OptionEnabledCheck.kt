/*
 * Zero-argument check of whether the filter with this definition's id is enabled for the given
 * state, delegated to ProductionOrderExtraFilters.enabled.
 */
package calvavo.features.targettest

import calvavo.features.production.ProductionOrderExtraFilters

internal class OptionEnabledCheck(
    private val definition: ProductionOrderExtraFilters.Definition,
    private val state: ProductionOrderExtraFilters.State
) : () -> Boolean {
    override fun invoke(): Boolean = ProductionOrderExtraFilters.enabled(definition.id, state)
}
