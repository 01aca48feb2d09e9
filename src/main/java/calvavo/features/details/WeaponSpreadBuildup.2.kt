/*
 * Reads the weapon spec's spread buildup each time the function is invoked.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.WeaponSpecAPI

class WeaponSpreadBuildup(
    private val weapon: WeaponSpecAPI,
) : () -> Float? {
    override fun invoke(): Float? = weapon.spreadBuildup
}
