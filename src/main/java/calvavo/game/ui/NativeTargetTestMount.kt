/*
 * Sets one weapon slot's angle and arc on a cloned hull spec and then gives that clone to the
 * variant.
 */
package calvavo.game.ui

import com.fs.starfarer.api.combat.ShipHullSpecAPI
import com.fs.starfarer.api.combat.ShipVariantAPI

object NativeTargetTestMount {
    fun apply(
        variant: ShipVariantAPI,
        slotId: String,
        turret: Boolean,
        angle: Float,
        arc: Float,
    ) {
        // NaN or infinite values, or an arc outside 0..360, throw IllegalArgumentException.
        require(angle.isFinite() && arc.isFinite() && arc in 0f..360f)
        val original = variant.hullSpec
        val hull: ShipHullSpecAPI = NativeTargetTestHull.clone(original)
        val slot = checkNotNull(hull.getWeaponSlotAPI(slotId))
        // The slot must belong to the clone itself, and its turret flag must match the request.
        check(slot !== original.getWeaponSlotAPI(slotId)) { "test_slot_clone_shared" }
        check(slot.isTurret == turret) { "test_mount_kind_mismatch" }
        slot.setAngle(angle)
        slot.setArc(arc)
        variant.setHullSpecAPI(hull)
    }
}
