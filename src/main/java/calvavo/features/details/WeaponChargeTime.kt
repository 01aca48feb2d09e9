/*
 * Supplies a weapon spec's charge time on each call, as nullable Float.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.WeaponSpecAPI

class WeaponChargeTime(private val spec: WeaponSpecAPI) : () -> Float? {
    override fun invoke(): Float? {
        return spec.chargeTime
    }
}
