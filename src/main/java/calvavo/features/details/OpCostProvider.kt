/*
 * Supplies a fighter wing's OP cost, passing null stats so that no ship's modifiers are supplied.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.FighterWingSpecAPI

internal class OpCostProvider(private val spec: FighterWingSpecAPI) : (() -> Float?) {
    override fun invoke(): Float? = spec.getOpCost(null)
}
