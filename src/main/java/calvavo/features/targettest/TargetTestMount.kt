/*
 * Records a weapon slot's turret flag, facing angle and arc; capture returns null for slots that
 * are neither turret nor hardpoint.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.loading.WeaponSlotAPI

internal data class TargetTestMount(
    val turret: Boolean,
    val angle: Float,
    val arc: Float
) {
    init {
        require(angle.isFinite() && arc.isFinite() && arc in 0f..360f)
    }

    companion object {
        fun capture(slot: WeaponSlotAPI): TargetTestMount? =
            if (slot.isTurret || slot.isHardpoint) TargetTestMount(slot.isTurret, slot.angle, slot.arc) else null
    }
}
