/*
 * Reads a weapon slot's arc on each call, or null when no slot was given.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.WeaponSlotAPI

class WeaponSlotArc(
    private val slot: WeaponSlotAPI?,
) : () -> Float? {
    override fun invoke(): Float? = slot?.arc
}
