/*
 * Reads the weapon spec's spread decay rate each time the function is invoked.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.WeaponSpecAPI

class WeaponSpreadDecayRate(
    private val weapon: WeaponSpecAPI,
) : () -> Float? {
    override fun invoke(): Float? = weapon.spreadDecayRate
}
