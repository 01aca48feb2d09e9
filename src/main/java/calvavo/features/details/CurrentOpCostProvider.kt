/*
 * Supplies a fighter wing's OP cost under a ship's current stats. When no stats are available it
 * returns null rather than falling back to a cost with no ship stats.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.MutableShipStatsAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI

internal class CurrentOpCostProvider(private val stats: MutableShipStatsAPI?, private val spec: FighterWingSpecAPI) : (() -> Float?) {
    override fun invoke(): Float? {
        val s = stats ?: return null
        return spec.getOpCost(s)
    }
}
