/*
 * Reads the missile spec's maximum flight time each time the function is invoked.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.MissileSpecAPI

class MissileMaxFlightTime(
    private val missile: MissileSpecAPI,
) : () -> Float? {
    override fun invoke(): Float? = missile.maxFlightTime
}
