/*
 * Reads the weapon spec's maximum range each time the function is invoked.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.WeaponSpecAPI

class WeaponMaxRange(
    private val weapon: WeaponSpecAPI,
) : () -> Float? {
    override fun invoke(): Float? = weapon.maxRange
}
