/*
 * Supplies a weapon spec's spread decay rate on each call, as nullable Float.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.WeaponSpecAPI

class WeaponSpreadDecayRate(private val spec: WeaponSpecAPI) : () -> Float? {
    override fun invoke(): Float? {
        return spec.spreadDecayRate
    }
}
