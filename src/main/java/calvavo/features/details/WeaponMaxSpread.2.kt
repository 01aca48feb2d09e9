/*
 * Reads the weapon spec's maximum spread each time the function is invoked.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.WeaponSpecAPI

class WeaponMaxSpread(
    private val weapon: WeaponSpecAPI,
) : () -> Float? {
    override fun invoke(): Float? = weapon.maxSpread
}
