/*
 * Supplies a missile's explosion radius on each call, or null when its explosion spec is null.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.MissileSpecAPI

class MissileExplosionRadius(private val missile: MissileSpecAPI) : () -> Float? {
    override fun invoke(): Float? {
        return missile.explosionSpec?.radius
    }
}
