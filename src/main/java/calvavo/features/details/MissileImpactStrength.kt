/*
 * Supplies a missile spec's impact strength on each call, typed as nullable Float.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.MissileSpecAPI

class MissileImpactStrength(private val missile: MissileSpecAPI) : () -> Float? {
    override fun invoke(): Float? {
        return missile.impactStrength
    }
}
