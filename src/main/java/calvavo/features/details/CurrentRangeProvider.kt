/*
 * Applies the ship's fighter wing range bonus to a base range. A missing base, missing stats or a
 * missing bonus each yields null instead of a value.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.MutableShipStatsAPI

internal class CurrentRangeProvider(private val baseRange: Float?, private val stats: MutableShipStatsAPI?) : (() -> Float?) {
    override fun invoke(): Float? {
        val base = baseRange ?: return null
        val s = stats ?: return null
        val bonus = s.fighterWingRange ?: return null
        return bonus.computeEffective(base)
    }
}
