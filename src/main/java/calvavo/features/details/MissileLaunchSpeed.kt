/*
 * Supplies a missile spec's launch speed on each call, typed as nullable Float.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.MissileSpecAPI

class MissileLaunchSpeed(private val missile: MissileSpecAPI) : () -> Float? {
    override fun invoke(): Float? {
        return missile.launchSpeed
    }
}
