/*
 * Supplies burst fire duration from derived weapon stats, or null when no stats are given.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.WeaponAPI

class DerivedBurstDuration(private val stats: WeaponAPI.DerivedWeaponStatsAPI?) : () -> Float? {
    override fun invoke(): Float? {
        return stats?.burstFireDuration
    }
}
