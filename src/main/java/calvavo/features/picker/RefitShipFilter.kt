/*
 * Predicate that keeps only ShipAPI values when filtering reflected lists, and returns false for
 * anything else.
 */
package calvavo.features.picker

import com.fs.starfarer.api.combat.ShipAPI

/** Keep only ShipAPI values from reflected selected-member lists. */
internal object RefitShipFilter : (Any) -> Boolean {
    override fun invoke(value: Any): Boolean {
        return value is ShipAPI
    }
}
