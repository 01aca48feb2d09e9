/*
 * Supplies a weapon spec's beam charge-up time on each call, as nullable Float.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.WeaponSpecAPI

class WeaponBeamChargeupTime(private val spec: WeaponSpecAPI) : () -> Float? {
    override fun invoke(): Float? {
        return spec.beamChargeupTime
    }
}
