/*
 * Supplies a missile spec's arming time on each call, typed as nullable Float.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.MissileSpecAPI

class MissileArmingTime(private val missile: MissileSpecAPI) : () -> Float? {
    override fun invoke(): Float? {
        return missile.armingTime
    }
}
