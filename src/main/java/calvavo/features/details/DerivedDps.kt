/*
 * Supplies DPS from derived weapon stats, or null when no stats are given.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.WeaponAPI

class DerivedDps(private val stats: WeaponAPI.DerivedWeaponStatsAPI?) : () -> Float? {
    override fun invoke(): Float? {
        return stats?.dps
    }
}
