/*
 * Computes a weapon's damage, fire rate, ammo regeneration and range after its ship's stat
 * modifiers, choosing the ship's stats by weapon type. Each public call turns any thrown error
 * into null and rejects results that are not finite or are negative, and rates must also be above
 * zero. effectiveRateMultiplier then adjusts a raw rate according to how the weapon delivers
 * damage.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.WeaponAPI

internal object InstalledWeaponModifiers {
    fun damage(weapon: WeaponAPI, baseDamage: Float?): Float? = runCatching {
        // A missing, infinite, NaN or negative base damage gives null before any stats are read.
        val base = baseDamage?.takeIf { it.isFinite() && it >= 0f } ?: return@runCatching null
        val stats = weapon.ship?.mutableStats ?: return@runCatching null
        // A beam collects both the beam modifier and its type modifier, so an energy beam is
        // scaled by both.
        val modifiers = listOfNotNull(
            stats.takeIf { weapon.isBeam }?.beamWeaponDamageMult,
            when (weapon.type) {
                WeaponAPI.WeaponType.BALLISTIC -> stats.ballisticWeaponDamageMult
                WeaponAPI.WeaponType.ENERGY -> stats.energyWeaponDamageMult
                WeaponAPI.WeaponType.MISSILE -> stats.missileWeaponDamageMult
                else -> null
            },
        )
        // Flat and percent bonuses add across modifiers while multipliers chain: base 100 with
        // percents 10 and 20, flat 5 and mults 1.5 and 1 gives (100 + 30 + 5) * 1.5 = 202.5.
        val flat = modifiers.sumOf { it.flatMod.toDouble() }.toFloat()
        val percent = modifiers.sumOf { it.percentMod.toDouble() }.toFloat()
        val mult = modifiers.fold(1f) { acc, part -> acc * part.mult }
        (base + base * percent / 100f + flat) * mult
    }.getOrNull()?.takeIf { it.isFinite() && it >= 0f }

    fun rateMultiplier(weapon: WeaponAPI): Float? = runCatching {
        // Unlike damage and range, a weapon with no ship or an unhandled type gets a neutral 1
        // rather than null.
        val stats = weapon.ship?.mutableStats ?: return@runCatching 1f
        when (weapon.type) {
            WeaponAPI.WeaponType.BALLISTIC -> stats.ballisticRoFMult
            WeaponAPI.WeaponType.ENERGY -> stats.energyRoFMult
            WeaponAPI.WeaponType.MISSILE -> stats.missileRoFMult
            else -> null
        }?.modifiedValue ?: 1f
    }.getOrNull()?.takeIf { it.isFinite() && it > 0f }

    fun ammoRegenMultiplier(weapon: WeaponAPI): Float? = runCatching {
        val stats = weapon.ship?.mutableStats ?: return@runCatching 1f
        when (weapon.type) {
            WeaponAPI.WeaponType.BALLISTIC -> stats.ballisticAmmoRegenMult
            WeaponAPI.WeaponType.ENERGY -> stats.energyAmmoRegenMult
            WeaponAPI.WeaponType.MISSILE -> stats.missileAmmoRegenMult
            else -> null
        }?.modifiedValue ?: 1f
    }.getOrNull()?.takeIf { it.isFinite() && it > 0f }

    fun range(weapon: WeaponAPI, baseRange: Float?): Float? = runCatching {
        val base = baseRange ?: return@runCatching null
        val stats = weapon.ship?.mutableStats ?: return@runCatching null
        val bonus = when (weapon.type) {
            WeaponAPI.WeaponType.BALLISTIC -> stats.ballisticWeaponRangeBonus
            WeaponAPI.WeaponType.ENERGY -> stats.energyWeaponRangeBonus
            WeaponAPI.WeaponType.MISSILE -> stats.missileWeaponRangeBonus
            else -> return@runCatching null
        }
        bonus.computeEffective(base)
    }.getOrNull()?.takeIf { it.isFinite() && it >= 0f }

    fun effectiveRateMultiplier(
        weapon: WeaponAPI,
        semantics: WeaponSemantics,
        raw: Float?,
        burstDuration: Float?,
        chargeTime: Float?,
    ): Float? {
        val rate = raw ?: return null
        // Continuous beams ignore the rate of fire, and every delivery other than a burst beam
        // keeps the raw rate.
        if (semantics.delivery == WeaponDelivery.CONTINUOUS_BEAM) return 1f
        if (semantics.delivery != WeaponDelivery.BURST_BEAM) return rate
        val burst = burstDuration ?: return rate
        val charge = chargeTime ?: 0f
        val baseCooldown = readFloat { weapon.cooldown } ?: return rate
        // Only the cooldown part of a burst beam's cycle scales with the rate of fire.
        val original = burst + charge + baseCooldown
        // With burst 1, charge 0, cooldown 2 and rate 2, the cycle shrinks from 3 to 2, giving
        // 1.5.
        val modified = burst + charge + baseCooldown / rate
        return ratio(original, modified) ?: rate
    }

    private inline fun readFloat(block: () -> Number?): Float? =
        try {
            // A null, non-finite or negative value, or any thrown error, reads as null.
            block()?.toFloat()?.takeIf { it.isFinite() && it >= 0f }
        } catch (e: Throwable) {
            null
        }

    /**
     * Gives null when either side is not positive, so the caller falls back to the raw rate.
     */
    private fun ratio(first: Float, second: Float): Float? =
        if (first <= 0f || second <= 0f) null else (first / second).takeIf { it.isFinite() && it >= 0f }
}
