/*
 * Supplies a non-beam projectile's move speed, or null for other cases.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.ProjectileSpecAPI

class ProjectileMoveSpeed(private val beam: Boolean?, private val projectile: Any?): () -> Float? {
    override fun invoke(): Float? {
        // A null beam flag also yields null; the smart cast lets getMoveSpeed be called with both
        // arguments null.
        return if (beam != false || projectile !is ProjectileSpecAPI) null else projectile.getMoveSpeed(null, null)
    }
}
