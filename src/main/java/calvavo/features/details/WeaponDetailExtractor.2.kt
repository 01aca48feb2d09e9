/*
 * Builds the "current ship" section of a weapon's details by setting live values from an installed
 * weapon and its ship beside base values the caller has already worked out. Every game API read is
 * wrapped so that a thrown exception, a negative number or a non-finite number becomes null.
 * Derived values scale the base figures by ratios: damage, fire rate, ammo regeneration and flux.
 * Those ratios come from InstalledWeaponModifiers or from comparing live readings to base
 * readings. Each pair then becomes a labelled comparison row with a quality and a
 * better-direction, and rows that end up UNAVAILABLE are filtered out before the section is
 * returned.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.MissileSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import kotlin.math.abs

/**
 * Holds no state; the only work is the private liveSection function, so results depend only on its
 * arguments and on what the game reports when it is called.
 */
object WeaponDetailExtractor {

    /**
     * The base parameters are nullable, and null means "not known"; any current value derived from
     * a null base also becomes null. customBehavior only switches the quality of the derived rows
     * from DERIVED to CUSTOM_BEHAVIOR.
     */
    private fun liveSection(
        weapon: WeaponAPI,
        semantics: WeaponSemantics,
        baseRange: Float?,
        baseOp: Float?,
        baseDps: Float?,
        baseSustainedDps: Float?,
        baseBurstDamage: Float?,
        baseBurstDuration: Float?,
        baseBurstDps: Float?,
        baseDamagePerHit: Float?,
        baseFluxCost: Float?,
        baseFluxSecond: Float?,
        baseSustainedFluxSecond: Float?,
        baseFluxPerDamage: Float?,
        baseAmmoRate: Float?,
        baseCycle: Float?,
        baseBurstRate: Float?,
        baseAverageRate: Float?,
        baseAmmo: Int?,
        customBehavior: Boolean,
        spec: WeaponSpecAPI,
        missile: MissileSpecAPI?
    ): WeaponDetailSection {
        // Only finite, non-negative values are kept; failed reads and calculations give null.
        fun finite(value: Float?): Float? = value?.takeIf { abs(it) <= Float.MAX_VALUE && it >= 0f }
        // NaN fails the abs(it) <= Float.MAX_VALUE test, so finite rejects NaN as well as
        // infinities. safeFloat therefore maps an exception, NaN, infinity or a negative value to
        // null.
        fun safeFloat(read: () -> Float?): Float? = finite(runCatching(read).getOrNull())
        // Integers cannot be NaN or infinite, so only thrown exceptions and negative values are
        // turned into null here.
        fun safeInt(read: () -> Int?): Int? = runCatching(read).getOrNull()?.takeIf { it >= 0 }
        // Both inputs must be present and non-negative, and the combined result goes back through
        // finite. A zero divisor is therefore absorbed: 5/0 gives Infinity and 0/0 gives NaN, and
        // both become null instead of reaching a row.
        fun derive(a: Float?, b: Float?, combine: (Float, Float) -> Float): Float? =
            if (a != null && b != null && !(a < 0f) && !(b < 0f)) finite(runCatching { combine(a, b) }.getOrNull()) else null
        // Same contract as derive with three inputs; a single null or negative argument makes the
        // whole result null.
        fun derive3(a: Float?, b: Float?, c: Float?, combine: (Float, Float, Float) -> Float): Float? =
            if (a != null && b != null && c != null && !(a < 0f) && !(b < 0f) && !(c < 0f)) finite(runCatching { combine(a, b, c) }.getOrNull()) else null

        // The damage the weapon reports now, compared with its unmodified base, gives an observed
        // multiplier; for example 120 / 100 gives 1.2.
        val baseDamage = safeFloat { weapon.damage?.baseDamage }
        val observedDamage = safeFloat { weapon.damage?.damage }
        val observedDamageMultiplier = derive(observedDamage, baseDamage) { current, base -> current / base }
        // The calculated per-hit damage for the installed weapon is preferred. Its ratio to the
        // caller's base per-hit damage replaces the observed ratio whenever both values exist.
        val calculatedDamage = InstalledWeaponModifiers.damage(weapon, baseDamagePerHit)
        val calculatedMultiplier = derive(calculatedDamage, baseDamagePerHit) { current, base -> current / base }
        val damageMultiplier = calculatedMultiplier ?: observedDamageMultiplier
        val rawFireMultiplier = InstalledWeaponModifiers.rateMultiplier(weapon)
        // The raw rate multiplier is adjusted using the firing semantics, the base burst duration
        // and the charge time. Every rate-based value below (cycle DPS, average rate, cycle time,
        // flux per second) uses this adjusted value, not the raw one.
        val fireMultiplier = InstalledWeaponModifiers.effectiveRateMultiplier(weapon, semantics, rawFireMultiplier, baseBurstDuration, safeFloat { spec.chargeTime })
        val regenMultiplier = InstalledWeaponModifiers.ammoRegenMultiplier(weapon)
        val quality = if (customBehavior) DetailQuality.CUSTOM_BEHAVIOR else DetailQuality.DERIVED
        // The weapon's own live range is used first; the calculated range is only a fallback when
        // that read fails or is invalid.
        val currentRange = safeFloat { weapon.range } ?: InstalledWeaponModifiers.range(weapon, baseRange)
        val currentDamagePerShot = calculatedDamage ?: derive(baseDamagePerHit, damageMultiplier) { damage, modifier -> damage * modifier }
        // Cycle DPS scales with both damage and fire rate. For example, 100 base DPS with a 1.2
        // damage multiplier and a 1.1 fire multiplier gives 132.
        val currentCycleDps = derive3(baseDps, damageMultiplier, fireMultiplier) { dps, damage, rate -> dps * damage * rate }
        val regeneratesAmmo = semantics.ammo == WeaponAmmo.REGENERATING
        // For regenerating ammo, sustained output is limited by regeneration, so the regen
        // multiplier takes the place of the fire multiplier. For all other ammo kinds, sustained
        // DPS is simply the cycle DPS.
        val currentSustainedDps = if (regeneratesAmmo) derive3(baseSustainedDps, damageMultiplier, regenMultiplier) { dps, damage, regen -> dps * damage * regen } else currentCycleDps
        // Single-shot weapons get no burst damage or burst DPS. Their rows then carry null current
        // values.
        val currentBurstDamage = if (semantics.firing == WeaponFiring.SINGLE) null else derive(baseBurstDamage, damageMultiplier) { burst, damage -> burst * damage }
        val currentBurstDps = if (semantics.firing == WeaponFiring.SINGLE) null else derive(baseBurstDps, damageMultiplier) { value, damage -> value * damage }
        // Burst rate is carried over from the base unchanged; fireMultiplier is not applied to it.
        val currentBurstRate = baseBurstRate
        val currentAverageRate = derive(baseAverageRate, fireMultiplier) { rate, modifier -> rate * modifier }
        // A faster fire rate shortens the cycle, so this divides rather than multiplies. For
        // example, a 2 s cycle with a 1.25 multiplier becomes 1.6 s.
        val currentCycle = derive(baseCycle, fireMultiplier) { cycle, rate -> cycle / rate }
        val currentAmmoRate = if (regeneratesAmmo) safeFloat { weapon.ammoPerSecond } else null
        val fluxNow = safeFloat { weapon.fluxCostToFire }
        // The flux ratio is taken against the per-shot base cost when it is positive, otherwise
        // against the per-second base. Without either, there is no flux multiplier, and every
        // flux-derived value becomes null.
        val fluxMultiplier = when {
            baseFluxCost != null && baseFluxCost > 0f -> derive(fluxNow, baseFluxCost) { current, base -> current / base }
            baseFluxSecond != null && baseFluxSecond > 0f -> derive(fluxNow, baseFluxSecond) { current, base -> current / base }
            else -> null
        }
        // Continuous beams ignore the fire multiplier inside the formula. derive3 still requires
        // fireMultiplier to be non-null, though, so a missing rate multiplier nulls beam flux per
        // second too.
        val currentFluxSecond = derive3(baseFluxSecond, fluxMultiplier, fireMultiplier) { flux, modifier, rate -> flux * modifier * (if (semantics.delivery == WeaponDelivery.CONTINUOUS_BEAM) 1f else rate) }
        val currentSustainedFluxSecond = if (regeneratesAmmo) derive3(baseSustainedFluxSecond, fluxMultiplier, regenMultiplier) { flux, modifier, regen -> flux * modifier * regen } else currentFluxSecond
        // Flux per damage rises with the flux ratio and falls with the damage ratio. For example,
        // 1.0 × 1.1 / 1.2 gives about 0.92. A zero damage multiplier yields Infinity, which
        // becomes null.
        val currentFluxPerDamage = derive3(baseFluxPerDamage, fluxMultiplier, damageMultiplier) { flux, modifier, damage -> flux * modifier / damage }
        // The reload values exist only for regenerating ammo. The interval is reload size divided
        // by ammo per second; for example, 3 / 0.5 gives 6 seconds between reloads.
        val reloadNow = if (regeneratesAmmo) safeFloat { weapon.ammoTracker?.reloadSize } else null
        val reloadBase = if (regeneratesAmmo) safeFloat { spec.reloadSize } else null
        val reloadInterval = derive(reloadNow, currentAmmoRate) { size, rate -> size / rate }
        val baseReloadInterval = derive(reloadBase, baseAmmoRate) { size, rate -> size / rate }
        // Unlimited ammo has no meaningful maximum, so the value is null.
        val currentMaxAmmo = if (semantics.ammo == WeaponAmmo.UNLIMITED) null else safeInt { weapon.maxAmmo }
        // Total ammo damage applies only to finite ammo. The current figure uses the live maximum
        // ammo and the scaled damage, while the base figure uses the caller's base ammo count.
        val currentTotalAmmoDamage = if (semantics.ammo == WeaponAmmo.FINITE) derive3(baseDamagePerHit, damageMultiplier, currentMaxAmmo?.toFloat()) { damage, ratio, ammo -> damage * ratio * ammo } else null
        val baseTotalAmmoDamage = if (semantics.ammo == WeaponAmmo.FINITE) derive(baseDamagePerHit, baseAmmo?.toFloat()) { damage, ammo -> damage * ammo } else null
        // This is null when the weapon has no ship or the read fails. Every ship-stat lookup below
        // goes through ?. and runCatching, so stat-based current values then fall back to whatever
        // the helpers produce for a null modifier.
        val shipStats = runCatching { weapon.ship?.mutableStats }.getOrNull()
        val currentOp = WeaponOpCostResolver.resolve(weapon, spec, baseOp)
        val slot = runCatching { weapon.slot }.getOrNull()
        // A hardpoint slot halves all four base spread figures before any ship recoil modifier is
        // applied.
        val hardpointMultiplier = if (runCatching { slot?.isHardpoint ?: false }.getOrDefault(false)) 0.5f else 1f
        val baseTurnRate = safeFloat { spec.turnRate }
        // Both beam deliveries read the beam-specific turn-rate bonus; every other delivery reads
        // the general weapon turn-rate bonus.
        val turnBonus = runCatching {
            if (semantics.delivery != WeaponDelivery.CONTINUOUS_BEAM && semantics.delivery != WeaponDelivery.BURST_BEAM) shipStats?.weaponTurnRateBonus else shipStats?.beamWeaponTurnRateBonus
        }.getOrNull()
        val currentTurnRate = applyBonus(baseTurnRate, turnBonus)
        // Only the current maximum health is read. The base value is reconstructed by removing the
        // ship's weapon-health bonus from it, so it is null whenever current health is null.
        val weaponHealthBase = invertBonus(safeFloat { weapon.maxHealth }, runCatching { shipStats?.weaponHealthBonus }.getOrNull())
        val weaponHealthCurrent = safeFloat { weapon.maxHealth }
        val baseMinSpread = safeFloat { spec.minSpread }?.times(hardpointMultiplier)
        val baseMaxSpread = safeFloat { spec.maxSpread }?.times(hardpointMultiplier)
        val baseSpreadPerShot = safeFloat { spec.spreadBuildup }?.times(hardpointMultiplier)
        val baseSpreadDecay = safeFloat { spec.spreadDecayRate }?.times(hardpointMultiplier)
        // The minimum and maximum spread are both scaled by the same maximum-recoil multiplier.
        val currentMinSpread = multiply(baseMinSpread, runCatching { shipStats?.maxRecoilMult?.modifiedValue }.getOrNull())
        val currentMaxSpread = multiply(baseMaxSpread, runCatching { shipStats?.maxRecoilMult?.modifiedValue }.getOrNull())
        // Small weapons take an extra per-shot recoil multiplier on top of the general one; every
        // other size uses 1.
        val smallShotModifier = if (runCatching { weapon.size == WeaponAPI.WeaponSize.SMALL }.getOrDefault(false)) runCatching { shipStats?.recoilPerShotMultSmallWeaponsOnly?.modifiedValue }.getOrNull() else 1f
        val currentSpreadPerShot = multiply(baseSpreadPerShot, runCatching { shipStats?.recoilPerShotMult?.modifiedValue }.getOrNull(), smallShotModifier)
        val currentRecovery = multiply(baseSpreadDecay, runCatching { shipStats?.recoilDecayMult?.modifiedValue }.getOrNull())
        // Projectile speed is only reported for PROJECTILE delivery, and its base is the weapon's
        // live speed value, not a spec field.
        val baseProjectileSpeed = if (semantics.delivery == WeaponDelivery.PROJECTILE) safeFloat { weapon.projectileSpeed } else null
        // When this flag cannot be read, it defaults to false, so the weapon is treated as
        // affected by speed bonuses.
        val projectileSpeedAffected = !runCatching { spec.isUnaffectedByProjectileSpeedBonuses }.getOrDefault(false)
        val currentProjectileSpeed = if (baseProjectileSpeed != null && projectileSpeedAffected) {
            val globalMultiplier = runCatching { shipStats?.projectileSpeedMult?.modifiedValue }.getOrNull()
            // Ballistic and energy weapons also get a type-specific speed multiplier; any other
            // type, or a failed type read, uses 1.
            val typeMultiplier = when (runCatching { weapon.type }.getOrNull()) {
                WeaponAPI.WeaponType.BALLISTIC -> runCatching { shipStats?.ballisticProjectileSpeedMult?.modifiedValue }.getOrNull()
                WeaponAPI.WeaponType.ENERGY -> runCatching { shipStats?.energyProjectileSpeedMult?.modifiedValue }.getOrNull()
                else -> 1f
            }
            multiply(baseProjectileSpeed, globalMultiplier, typeMultiplier)
        } else baseProjectileSpeed
        val baseAccuracy = safeFloat { spec.autofireAccBonus }
        // The ship's autofire aim accuracy is added to the spec bonus, and the result is clamped
        // to [-1, 1]; for example, 0.8 + 0.5 is held at 1.
        val currentAccuracy = addAndClamp(baseAccuracy, runCatching { shipStats?.autofireAimAccuracy?.modifiedValue }.getOrNull(), -1f, 1f)
        val missileHullSpec = runCatching { missile?.hullSpec }.getOrNull()
        val missileEngineSpec = runCatching { missileHullSpec?.engineSpec }.getOrNull()
        val missileLaunchBase = safeFloat { missile?.launchSpeed }
        // Missile launch speed takes only the global projectile speed multiplier, with no
        // type-specific factor, and only when speed bonuses apply.
        val currentMissileLaunchSpeed = if (missileLaunchBase != null && projectileSpeedAffected) multiply(missileLaunchBase, runCatching { shipStats?.projectileSpeedMult?.modifiedValue }.getOrNull()) else missileLaunchBase

        // The list order is the row order of the section. DPS per OP, damage per flux and the ammo
        // period are computed inline; the period inverts a positive ammo rate, so 0.5 per second
        // becomes 2 s. Missile deceleration reuses the acceleration bonus. The flux row labelled
        // details.currentFluxCost is dropped by the filter, so flux cost only appears for PER_SHOT
        // or PER_BURST flux.
        return WeaponDetailSection("details.currentShip", listOf(
            liveSectionComparison("details.currentOp", currentOp, baseOp, DetailQuality.DERIVED, BenefitDirection.LOWER),
            liveSectionComparison("details.currentRange", currentRange, baseRange, DetailQuality.EXACT, BenefitDirection.HIGHER),
            liveSectionComparison("details.currentDamage", currentDamagePerShot, baseDamagePerHit, quality, BenefitDirection.HIGHER),
            liveSectionComparison(if (semantics.delivery == WeaponDelivery.CONTINUOUS_BEAM) "details.currentDps" else "details.currentCycleDps", currentCycleDps, baseDps, quality, BenefitDirection.HIGHER, ChangeDisplay.PERCENT),
            liveSectionComparison("details.currentSustainedDps", currentSustainedDps, baseSustainedDps, quality, BenefitDirection.HIGHER, ChangeDisplay.PERCENT),
            liveSectionComparison("details.currentBurstDamage", currentBurstDamage, baseBurstDamage, quality, BenefitDirection.HIGHER),
            liveSectionComparison("details.currentBurstDps", currentBurstDps, baseBurstDps, quality, BenefitDirection.HIGHER, ChangeDisplay.PERCENT),
            liveSectionComparison("details.currentBurstRate", currentBurstRate, baseBurstRate, quality, BenefitDirection.HIGHER, ChangeDisplay.PERCENT),
            liveSectionComparison("details.currentAverageRate", currentAverageRate, baseAverageRate, quality, BenefitDirection.HIGHER, ChangeDisplay.PERCENT),
            liveSectionComparison("details.currentTotalAmmoDamage", currentTotalAmmoDamage, baseTotalAmmoDamage, quality, BenefitDirection.HIGHER),
            liveSectionComparison(when (semantics.flux) { WeaponFlux.PER_SHOT -> "details.currentFluxShot"; WeaponFlux.PER_BURST -> "details.currentFluxBurst"; else -> "details.currentFluxCost" }, fluxNow, baseFluxCost, DetailQuality.EXACT, BenefitDirection.LOWER),
            liveSectionComparison("details.currentFluxSecond", currentFluxSecond, baseFluxSecond, quality, BenefitDirection.LOWER, ChangeDisplay.PERCENT),
            liveSectionComparison("details.currentSustainedFluxSecond", currentSustainedFluxSecond, baseSustainedFluxSecond, quality, BenefitDirection.LOWER, ChangeDisplay.PERCENT),
            liveSectionComparison("details.currentFluxDamage", currentFluxPerDamage, baseFluxPerDamage, quality, BenefitDirection.LOWER, ChangeDisplay.PERCENT),
            liveSectionComparison("details.currentCooldown", currentCycle, baseCycle, quality, BenefitDirection.LOWER, ChangeDisplay.PERCENT),
            liveSectionComparisonInt("details.currentAmmo", if (semantics.ammo == WeaponAmmo.UNLIMITED) null else safeInt { weapon.ammo }, baseAmmo),
            liveSectionComparison("details.currentAmmoRate", currentAmmoRate, baseAmmoRate, DetailQuality.EXACT, BenefitDirection.HIGHER, ChangeDisplay.PERCENT),
            liveSectionComparison("details.currentReloadSize", reloadNow, reloadBase, DetailQuality.EXACT, BenefitDirection.HIGHER),
            liveSectionComparison("details.currentReloadTime", reloadInterval, baseReloadInterval, quality, BenefitDirection.LOWER, ChangeDisplay.PERCENT),
            liveSectionComparison("details.dpsPerOp", derive(currentCycleDps, currentOp) { dps, op -> dps / op }, derive(baseDps, baseOp) { dps, op -> dps / op }, quality, BenefitDirection.HIGHER, ChangeDisplay.PERCENT),
            liveSectionComparison("details.damageFlux", derive(currentCycleDps, currentFluxSecond) { dps, flux -> dps / flux }, derive(baseDps, baseFluxSecond) { dps, flux -> dps / flux }, quality, BenefitDirection.HIGHER, ChangeDisplay.PERCENT),
            liveSectionComparisonInt("details.maxAmmo", currentMaxAmmo, baseAmmo),
            liveSectionComparison("details.ammoPeriod", currentAmmoRate?.takeIf { it > 0f }?.let { 1f / it }, baseAmmoRate?.takeIf { it > 0f }?.let { 1f / it }, quality, BenefitDirection.LOWER, ChangeDisplay.PERCENT),
            liveSectionComparison("details.currentWeaponHealth", weaponHealthCurrent, weaponHealthBase, quality, BenefitDirection.HIGHER),
            liveSectionComparison("details.currentTurnRate", currentTurnRate, baseTurnRate, quality, BenefitDirection.HIGHER, ChangeDisplay.PERCENT),
            liveSectionComparison("details.currentMinSpread", currentMinSpread, baseMinSpread, quality, BenefitDirection.LOWER),
            liveSectionComparison("details.currentMaxSpread", currentMaxSpread, baseMaxSpread, quality, BenefitDirection.LOWER),
            liveSectionComparison("details.currentSpreadPerShot", currentSpreadPerShot, baseSpreadPerShot, quality, BenefitDirection.LOWER),
            liveSectionComparison("details.currentSpreadDecay", currentRecovery, baseSpreadDecay, quality, BenefitDirection.HIGHER),
            liveSectionComparison("details.currentProjectileSpeed", currentProjectileSpeed, baseProjectileSpeed, quality, BenefitDirection.HIGHER),
            liveSectionComparison("details.currentAutofireAccuracy", currentAccuracy, baseAccuracy, quality, BenefitDirection.HIGHER),
            liveSectionComparison("details.currentMissileHealth", applyBonus(safeFloat { missileHullSpec?.hitpoints }, runCatching { shipStats?.missileHealthBonus }.getOrNull()), safeFloat { missileHullSpec?.hitpoints }, quality, BenefitDirection.HIGHER),
            liveSectionComparison("details.currentMissileLaunchSpeed", currentMissileLaunchSpeed, missileLaunchBase, quality, BenefitDirection.HIGHER),
            liveSectionComparison("details.currentMissileSpeed", applyBonus(safeFloat { missileEngineSpec?.maxSpeed }, runCatching { shipStats?.missileMaxSpeedBonus }.getOrNull()), safeFloat { missileEngineSpec?.maxSpeed }, quality, BenefitDirection.HIGHER),
            liveSectionComparison("details.currentMissileAcceleration", applyBonus(safeFloat { missileEngineSpec?.acceleration }, runCatching { shipStats?.missileAccelerationBonus }.getOrNull()), safeFloat { missileEngineSpec?.acceleration }, quality, BenefitDirection.HIGHER),
            liveSectionComparison("details.currentMissileDeceleration", applyBonus(safeFloat { missileEngineSpec?.deceleration }, runCatching { shipStats?.missileAccelerationBonus }.getOrNull()), safeFloat { missileEngineSpec?.deceleration }, quality, BenefitDirection.HIGHER),
            liveSectionComparison("details.currentMissileTurnRate", applyBonus(safeFloat { missileEngineSpec?.maxTurnRate }, runCatching { shipStats?.missileMaxTurnRateBonus }.getOrNull()), safeFloat { missileEngineSpec?.maxTurnRate }, quality, BenefitDirection.HIGHER),
            liveSectionComparison("details.currentMissileTurnAcceleration", applyBonus(safeFloat { missileEngineSpec?.turnAcceleration }, runCatching { shipStats?.missileTurnAccelerationBonus }.getOrNull()), safeFloat { missileEngineSpec?.turnAcceleration }, quality, BenefitDirection.HIGHER)
        ).filter { it.quality != DetailQuality.UNAVAILABLE && it.labelKey != "details.currentFluxCost" })
    }

}
