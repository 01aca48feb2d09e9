/*
 * Reads the weapon spec's minimum spread each time the function is invoked.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.WeaponSpecAPI

class WeaponMinSpread(
    private val weapon: WeaponSpecAPI,
) : () -> Float? {
    override fun invoke(): Float? = weapon.minSpread
}
