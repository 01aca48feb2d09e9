/*
 * Reads the missile spec's arming time each time the function is invoked.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.MissileSpecAPI

class MissileArmingTime(
    private val missile: MissileSpecAPI,
) : () -> Float? {
    override fun invoke(): Float? = missile.armingTime
}
