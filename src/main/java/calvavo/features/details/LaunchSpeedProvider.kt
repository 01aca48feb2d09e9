/*
 * Supplies a missile spec's launch speed as a zero-argument function, reading it on each call.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.MissileSpecAPI

internal class LaunchSpeedProvider(private val missile: MissileSpecAPI) : (() -> Float?) {
    override fun invoke(): Float? = missile.launchSpeed
}
