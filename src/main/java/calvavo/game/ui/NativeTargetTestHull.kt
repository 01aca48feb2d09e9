/*
 * Gives a variant its own cloned hull spec so tests can change it, and prepareAirDefenseTarget
 * reclassifies that clone as a destroyer.
 */
package calvavo.game.ui

import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.ShipHullSpecAPI
import com.fs.starfarer.api.combat.ShipVariantAPI

object NativeTargetTestHull {
    fun clone(spec: ShipHullSpecAPI): ShipHullSpecAPI {
        val clone = GameAccess.getMethodsMatching(spec, "clone", 0)
            .first()
            .invoke(spec) as ShipHullSpecAPI
        // If clone returns the same instance, later edits would land on the original spec.
        check(clone !== spec) { "test_hull_clone_failed" }
        return clone
    }

    fun prepareAirDefenseTarget(variant: ShipVariantAPI) {
        val original = variant.hullSpec
        val originalSize = original.hullSize
        val copy = clone(original)
        val radius = copy.collisionRadius
        // single throws unless exactly one setHullSize overload takes a HullSize.
        GameAccess.getMethodsMatching(copy, "setHullSize", 1)
            .single { it.types.single() == ShipAPI.HullSize::class.java }
            .invoke(copy, ShipAPI.HullSize.DESTROYER)
        // Only the copy's size may change, and its collision radius must stay the same.
        check(
            copy.hullSize == ShipAPI.HullSize.DESTROYER &&
                original.hullSize == originalSize &&
                copy.collisionRadius == radius
        ) { "air_defense_hull_classification_failed" }
        variant.setHullSpecAPI(copy)
    }
}
