/*
 * Supplies burst damage from derived weapon stats, or null when no stats are given.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.WeaponAPI

class DerivedBurstDamage(private val stats: WeaponAPI.DerivedWeaponStatsAPI?) : () -> Float? {
    override fun invoke(): Float? {
        return stats?.burstDamage
    }
}
