/*
 * Supplies a weapon spec's ammo per second on each call, as nullable Float.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.WeaponSpecAPI

class WeaponAmmoPerSecond(private val spec: WeaponSpecAPI) : () -> Float? {
    override fun invoke(): Float? {
        return spec.ammoPerSecond
    }
}
