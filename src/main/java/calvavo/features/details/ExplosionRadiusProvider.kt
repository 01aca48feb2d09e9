/*
 * Supplies a damaging explosion spec's radius as a zero-argument Float? function, reading it on
 * each call.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.DamagingExplosionSpec

internal class ExplosionRadiusProvider(private val explosion: DamagingExplosionSpec) : (() -> Float?) {
    override fun invoke(): Float? = explosion.radius
}
