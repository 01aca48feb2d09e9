/*
 * Supplies a missile spec's maximum flight time on each call, as nullable Float.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.MissileSpecAPI

class MissileMaxFlightTime(private val missile: MissileSpecAPI) : () -> Float? {
    override fun invoke(): Float? {
        return missile.maxFlightTime
    }
}
