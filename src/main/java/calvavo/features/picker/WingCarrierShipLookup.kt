/*
 * Finds the refit ship by collecting native objects under the dialog with depth 5 and limit 600,
 * keeping only ShipAPI instances and letting selectRefitShip pick one. The optional counts array
 * is passed into the search, which is where the visitedNodes and fieldReads figures come from.
 */
package calvavo.features.picker

import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.ui.UIPanelAPI

private class WingCarrierShipLookup(
    private val dialog: UIPanelAPI,
    private val counts: IntArray?,
) : () -> ShipAPI? {
    override fun invoke(): ShipAPI? =
        NativeEquipmentContext.run {
            selectRefitShip(
                nativeObjects(dialog, maxDepth = 5, maxNodes = 600, stats = counts).filterIsInstance<ShipAPI>(),
            )
        }
}
