/*
 * Scales the base refit time by the ship's fighter refit time multiplier. It returns null when the
 * base, the stats or that stat is missing.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.MutableShipStatsAPI

internal class CurrentRefitProvider(private val baseRefit: Float?, private val stats: MutableShipStatsAPI?) : (() -> Float?) {
    override fun invoke(): Float? {
        val base = baseRefit ?: return null
        val s = stats ?: return null
        val stat = s.getFighterRefitTimeMult() ?: return null
        // For example, a base of 20 with a modified value of 0.8 gives 16.
        return base * stat.modifiedValue
    }
}
