/*
 * Supplies a weapon spec's maximum range on each call, as nullable Float.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.WeaponSpecAPI

class WeaponMaxRange(private val spec: WeaponSpecAPI) : () -> Float? {
    override fun invoke(): Float? {
        return spec.maxRange
    }
}
