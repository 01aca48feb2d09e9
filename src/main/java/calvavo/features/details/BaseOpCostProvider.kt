/*
 * Supplies a fighter wing's OP cost with no ship stats, by passing null to getOpCost.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.FighterWingSpecAPI

internal class BaseOpCostProvider(private val spec: FighterWingSpecAPI) : (() -> Float?) {
    override fun invoke(): Float? = spec.getOpCost(null)
}
