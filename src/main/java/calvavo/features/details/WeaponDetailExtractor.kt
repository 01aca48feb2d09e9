/*
 * Turns a weapon spec, and optionally a weapon already installed on a ship, into a snapshot of
 * labelled rows grouped into sections for a detail panel. Every engine read goes through
 * runCatching, and every float read also goes through finite(), so a read that throws or gives a
 * bad number becomes a null row instead of failing the whole extraction. A base classification of
 * delivery, firing, flux and ammo, built once from the raw reads, decides which rows each section
 * gets and how the cycle, flux and rate figures are derived. A live section is added at the front
 * when an installed weapon is given. Projectile-specific sections are added at the end.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.StatBonus
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.MissileSpecAPI
import com.fs.starfarer.api.loading.ProjectileSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import calvavo.search.WeaponAmmunition
import org.json.JSONObject
import java.util.Locale
import kotlin.math.abs

// Reads a weapon spec and its installed weapon, derives the stats, rows and sections, and builds the weapon
// detail snapshot.
object WeaponDetailExtractor {

    /**
     * Each call is independent and shares no state, so one snapshot is built per spec and
     * installed pair.
     */
    fun extract(spec: WeaponSpecAPI, installed: WeaponAPI? = null): WeaponDetailSnapshot {
        // Keeps only finite, non-negative values.
        fun Float.finite(): Float? = takeIf { abs(it) <= Float.MAX_VALUE && it >= 0f }

        val stats = runCatching { spec.derivedStats }.getOrNull()
        val projectile = runCatching { spec.projectileSpec }.getOrNull()
        // Boolean flags fall back to false when the read throws, so a failing read is treated like
        // a plain weapon rather than a beam or an interruptible burst.
        val beam = runCatching { spec.isBeam }.getOrElse { false }
        val burstBeam = runCatching { spec.isBurstBeam }.getOrElse { false }
        val burstSize = runCatching { spec.burstSize }.getOrNull()?.takeIf { it >= 0 }
        val interruptibleBurst = runCatching { spec.isInterruptibleBurst }.getOrElse { false }
        // usesAmmo stays nullable, and maxAmmo and ammoPerSecond are read only when it is exactly
        // true; for false or a failed read both stay null.
        val usesAmmo = runCatching { spec.usesAmmo() }.getOrNull()
        val maxAmmo = if (usesAmmo == true) {
            runCatching { spec.maxAmmo }.getOrNull()?.takeIf { it >= 0 }
        } else {
            null
        }
        val ammoPerSecond = if (usesAmmo == true) {
            runCatching { spec.ammoPerSecond }.getOrNull()?.finite()
        } else {
            null
        }

        // Any throw, NaN, infinity or negative result becomes null here, so a missing derivedStats
        // or a bad engine value leaves the row empty.
        fun value(read: () -> Float?): Float? = runCatching(read).getOrNull()?.finite()
        val single = value { stats?.dps }
        val perShot = value { stats?.damagePerShot }
        val shotEmp = value { stats?.empPerShot }
        val secondEmp = value { stats?.empPerSecond }
        val burstDamage = value { stats?.burstDamage }
        val burstDuration = value { stats?.burstFireDuration }
        // A zero burstDuration gives an infinite quotient, which finite() turns into null; for
        // example, 600 burst damage over 2 seconds gives 300.
        val burstDps = if (burstDamage == null || burstDuration == null) null else (burstDamage / burstDuration).finite()
        val sustained = value { stats?.sustainedDps }
        val fluxSecond = value { stats?.fluxPerSecond }
        val sustainedFlux = value { stats?.sustainedFluxPerSecond }
        val fluxDamage = value { stats?.fluxPerDam }
        val op = value { spec.getOrdnancePointCost(null) }

        // If the mechanism lookup throws, the set is empty and hasBehavior stays false.
        val mechanisms = runCatching { AdvancedWeaponRules.weaponExtraMechanisms(spec, installed) }
            .getOrDefault(emptySet())
        val hasBehavior = mechanisms.any {
            it in setOf(
                "WEAPON_EFFECT", "BEAM_EFFECT", "ON_HIT", "ON_FIRE", "PROJECTILE_BEHAVIOR",
                "MISSILE_BEHAVIOR", "CUSTOM_PROJECTILE", "NONSTANDARD_DPS", "SPECIAL_DAMAGE", "CUSTOM_DESCRIPTION",
            )
        }

        val base = classify(projectile, beam, burstBeam, burstSize, interruptibleBurst, usesAmmo, maxAmmo, ammoPerSecond, fluxSecond)
        // Rows computed here rather than read from the engine carry this quality, so a weapon with
        // scripted mechanisms has its derived figures marked as custom behavior.
        val calculated = if (hasBehavior) DetailQuality.CUSTOM_BEHAVIOR else DetailQuality.DERIVED
        val damageRows = mutableListOf<WeaponDetailRow>()
        // Continuous beams show only DPS, and burst beams show burst figures plus cycle DPS. Every
        // other delivery shows per-shot damage, with burst rows only when firing is not SINGLE.
        when (base.delivery) {
            WeaponDelivery.CONTINUOUS_BEAM -> damageRows.add(row("details.dps", single))
            WeaponDelivery.BURST_BEAM -> {
                damageRows.add(row("details.burstDamage", burstDamage))
                damageRows.add(row("details.burstDuration", burstDuration))
                damageRows.add(row("details.burstDps", burstDps, calculated))
                damageRows.add(row("details.cycleDps", single))
            }
            else -> {
                damageRows.add(row("details.dph", perShot))
                damageRows.add(row("details.cycleDps", single))
                if (base.firing != WeaponFiring.SINGLE) {
                    damageRows.add(row("details.burstDamage", burstDamage))
                    damageRows.add(row("details.burstDuration", burstDuration))
                    damageRows.add(row("details.burstDps", burstDps, calculated))
                }
            }
        }
        // EMP per shot is listed only for non-beam weapons, while EMP per second is listed for all
        // weapons.
        if (!beam) {
            damageRows.add(row("details.empShot", shotEmp))
        }
        damageRows.add(row("details.empSecond", secondEmp))
        damageRows.add(row("details.dpsPerOp", ratio(single, op), calculated))
        damageRows.add(row("details.sustainedDps", sustained))

        // cycle is the refire figure that later rows build on: it is null for a single continuous
        // beam, comes from per-shot damage for single shots, and comes from burst damage for
        // bursts.
        val cycle = when {
            base.firing == WeaponFiring.SINGLE && base.delivery == WeaponDelivery.CONTINUOUS_BEAM -> null
            base.firing == WeaponFiring.SINGLE -> ratio(perShot, single)
            else -> ratio(burstDamage, single)
        }
        // PER_SECOND reuses the flux rate directly. PER_SHOT and PER_BURST scale it by the cycle,
        // so 200 flux per second with a 0.5 second cycle gives 100 per shot or burst.
        val baseShotFlux = when (base.flux) {
            WeaponFlux.ZERO_FLUX -> 0f
            WeaponFlux.PER_SECOND -> fluxSecond
            WeaponFlux.PER_SHOT, WeaponFlux.PER_BURST ->
                if (fluxSecond == null || cycle == null || cycle < 0f) null else (fluxSecond * cycle).finite()
            WeaponFlux.UNKNOWN -> null
        }

        val flux = mutableListOf(
            semanticRow("details.fluxMode", enumKey(base.flux)),
            row("details.fluxSecond", fluxSecond),
            row("details.sustainedFluxSecond", sustainedFlux),
        )
        // Zero-flux weapons keep only the mode and the two rate rows, and skip the per-shot, ratio
        // and flux-per-damage rows.
        if (base.flux != WeaponFlux.ZERO_FLUX) {
            when (base.flux) {
                WeaponFlux.PER_SHOT -> flux.add(row("details.fluxShot", baseShotFlux, calculated))
                WeaponFlux.PER_BURST -> flux.add(row("details.fluxBurst", baseShotFlux, calculated))
                else -> {}
            }
            flux.add(row("details.damageFlux", ratio(single, fluxSecond), calculated))
            flux.add(row("details.fluxDamage", fluxDamage))
        }

        val firing = mutableListOf(
            semanticRow("details.firingMode", enumKey(base.firing)),
            row("details.burstSize", burstSize),
            row("details.chargeTime", value { spec.chargeTime }),
        )
        // burstRate counts the gaps between shots inside a burst, so a burst of 5 over 2 seconds
        // gives 4 / 2 = 2. Bursts of one shot or none, and continuous beams, get no value.
        val burstRate = if (base.delivery == WeaponDelivery.CONTINUOUS_BEAM || burstSize == null || burstSize <= 1) {
            null
        } else {
            burstDuration?.let { ((burstSize - 1).toFloat() / it).finite() }
        }
        val averageRate = if (base.delivery == WeaponDelivery.CONTINUOUS_BEAM) {
            null
        } else {
            // A missing burst size counts as one shot; for example, a burst of 3 with a 1.5 second
            // cycle gives 2 shots per second on average.
            cycle?.takeIf { it >= 0f }?.let { ((burstSize ?: 1).coerceAtLeast(1).toFloat() / it).finite() }
        }
        firing.add(row("details.refire", cycle, calculated))
        // The burst rate row is added only when a value exists, while the refire and average rate
        // rows are always present even if empty.
        if (burstRate != null) {
            firing.add(row("details.burstRate", burstRate, calculated))
        }
        firing.add(row("details.averageRate", averageRate, calculated))

        val ammo = mutableListOf(semanticRow("details.ammoMode", enumKey(base.ammo)))
        // Unlimited ammo shows only the mode row. Finite ammo adds total damage, for example 150
        // per shot times 20 rounds gives 3000, and regenerating ammo adds the reload rows.
        if (base.ammo != WeaponAmmo.UNLIMITED) {
            ammo.add(row("details.maxAmmo", maxAmmo))
            if (base.ammo == WeaponAmmo.FINITE) {
                ammo.add(row("details.totalAmmoDamage", if (perShot == null || maxAmmo == null) null else (perShot * maxAmmo).finite(), calculated))
            }
            if (base.ammo == WeaponAmmo.REGENERATING) {
                ammo.add(row("details.ammoPerSecond", ammoPerSecond))
                ammo.add(row("details.ammoPeriod", period(ammoPerSecond), calculated))
                val reload = value { spec.reloadSize }
                ammo.add(row("details.reloadSize", reload))
                // The reload time divides the reload size by the regeneration rate, so 3 rounds at
                // 0.5 per second gives 6 seconds; a zero rate gives infinity, which becomes null.
                ammo.add(row("details.reloadTime", if (reload == null || ammoPerSecond == null) null else (reload / ammoPerSecond).finite(), calculated))
            }
        }

        val handling = listOf(
            row("details.turnRate", value { spec.turnRate }),
            row("details.minSpread", value { spec.minSpread }),
            row("details.maxSpread", value { spec.maxSpread }),
            row("details.spreadPerShot", value { spec.spreadBuildup }),
            row("details.spreadDecay", value { spec.spreadDecayRate }),
            row("details.autofireAccuracy", value { spec.autofireAccBonus }),
        )

        val annotations = mutableListOf<DetailAnnotation>()
        // A hint whose name cannot be read is skipped and does not abort the loop.
        runCatching { spec.aiHints }.getOrNull().orEmpty().forEach { hint ->
            runCatching { hint.name }.getOrNull()?.let { name ->
                annotations.add(DetailAnnotation(name, behaviorKey(name), DetailAnnotationGroup.AI_BEHAVIOR))
            }
        }
        // Tags are sorted first, so the annotation order does not depend on the iteration order of
        // the tag collection.
        runCatching { spec.tags }.getOrNull().orEmpty().sorted().forEach { tag ->
            annotations.add(WeaponTagDescriptions.describe(tag))
        }

        // Blank or unreadable enum names are passed on as null, so those rows show no value.
        val delivery = listOf(
            semanticRow("details.delivery", enumKey(base.delivery)),
            enumRow("details.size", runCatching { spec.size.name }.getOrNull()?.takeIf { it.isNotBlank() }, "size"),
            enumRow("details.mount", runCatching { spec.mountType.name }.getOrNull()?.takeIf { it.isNotBlank() }, "mount"),
            enumRow("details.damageType", runCatching { spec.damageType.name }.getOrNull()?.takeIf { it.isNotBlank() }, "damage"),
            row("details.op", op),
            row("details.range", value { spec.maxRange }),
        )

        val sections = mutableListOf(
            WeaponDetailSection("details.basic", delivery),
            WeaponDetailSection("details.output", damageRows),
            WeaponDetailSection("details.flux", flux),
            WeaponDetailSection("details.firing", firing),
            WeaponDetailSection("details.ammo", ammo),
            WeaponDetailSection("details.handling", handling),
        )
        // The live section goes in at index 0, ahead of the basic section. It is handed the values
        // already derived above, so the live figures start from the same numbers as the static
        // ones.
        if (installed != null) {
            sections.add(
                0,
                liveSection(
                    installed, base, value { spec.maxRange }, op,
                    single, sustained, burstDamage, burstDuration, burstDps,
                    perShot, baseShotFlux, fluxSecond, sustainedFlux, fluxDamage,
                    ammoPerSecond, cycle, burstRate, averageRate,
                    maxAmmo, hasBehavior, spec, projectile as? MissileSpecAPI,
                ),
            )
        }
        // The missile check and the projectile check are independent, and each can add its own
        // section.
        if (projectile is MissileSpecAPI) {
            sections.add(missileSection(projectile, ::row))
        }
        if (projectile is ProjectileSpecAPI) {
            val behaviorSpec = runCatching { projectile.behaviorSpec }.getOrNull()
            // Parameters come from the behavior spec first and from the raw behavior JSON second,
            // and the behavior name falls back to the JSON "behavior" key in the same way.
            val params = runCatching { behaviorSpec?.params }.getOrNull()
                ?: runCatching { projectile.behaviorJSON }.getOrNull()
            val behavior = runCatching { behaviorSpec?.behavorString }.getOrNull()
                ?: runCatching { params?.optString("behavior") }.getOrNull()
            // Only a proximity-fuse projectile gets the extra section, with the trigger range and
            // the explosion and core radii.
            if (behavior == "PROXIMITY_FUSE") {
                val explosion = runCatching { params?.optJSONObject("explosionSpec") }.getOrNull()
                sections.add(
                    WeaponDetailSection("details.projectile", listOf(
                        row("details.proximityRange", field(params, "range")),
                        row("details.projectileExplosion", field(explosion, "radius")),
                        row("details.projectileCore", field(explosion, "coreRadius")),
                    )),
                )
            }
        }
        // A blank or unreadable id becomes "unknown", and a blank name falls back to that id, so
        // the snapshot always has a non-blank id and name.
        val id = runCatching { spec.weaponId }.getOrNull()?.takeIf { it.isNotBlank() } ?: "unknown"
        return WeaponDetailSnapshot(
            id,
            runCatching { spec.weaponName }.getOrNull()?.takeIf { it.isNotBlank() } ?: id,
            base, sections, hasBehavior, annotations, mechanisms.toSet(),
        )
    }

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

    /*
     * Turns raw weapon traits into display semantics and builds the missile detail section. classify
     * derives delivery first, then firing mode and ammo kind, and picks the flux unit from delivery
     * and firing, so that order must hold. missileSection reads each missile stat through a guard and
     * turns it into a labelled row using the caller's row factory.
     */
    /**
     * Builds the classification from flags and nullable stats only; it reads nothing from
     * projectile except whether it is a missile spec.
     */
    private fun classify(
        projectile: Any?,
        beam: Boolean,
        burstBeam: Boolean,
        burstSize: Int?,
        interruptible: Boolean,
        usesAmmo: Boolean?,
        maxAmmo: Int?,
        ammoRate: Float?,
        fluxSecond: Float?
    ): WeaponSemantics {
        // Burst beam is tested before beam, so a weapon with both flags is a burst beam; a missile
        // spec is tested before the generic non-null case.
        val delivery = when {
            burstBeam -> WeaponDelivery.BURST_BEAM
            beam -> WeaponDelivery.CONTINUOUS_BEAM
            projectile is MissileSpecAPI -> WeaponDelivery.MISSILE
            projectile != null -> WeaponDelivery.PROJECTILE
            else -> WeaponDelivery.UNKNOWN
        }
        // A null or 1 burst size is single fire unless it is a burst beam; for example, burstSize
        // 3 with interruptible false gives BURST.
        val firing = when {
            (burstSize ?: 0) <= 1 && !burstBeam -> WeaponFiring.SINGLE
            interruptible -> WeaponFiring.INTERRUPTIBLE_BURST
            else -> WeaponFiring.BURST
        }
        val ammunition = WeaponAmmunition.classify(usesAmmo, maxAmmo, ammoRate)
        val ammo = when (ammunition) {
            WeaponAmmunition.UNLIMITED -> WeaponAmmo.UNLIMITED
            WeaponAmmunition.FINITE -> WeaponAmmo.FINITE
            WeaponAmmunition.REGENERATING -> WeaponAmmo.REGENERATING
            // Ammo that cannot be classified shows as INVALID rather than unknown.
            WeaponAmmunition.UNKNOWN -> WeaponAmmo.INVALID
        }
        // Zero is tested before delivery, so a zero-flux beam is ZERO_FLUX; fluxSecond 5 with
        // burstSize 1 on a projectile gives PER_SHOT, and burstSize 4 gives PER_BURST.
        val flux = when {
            fluxSecond == null -> WeaponFlux.UNKNOWN
            fluxSecond == 0f -> WeaponFlux.ZERO_FLUX
            delivery == WeaponDelivery.CONTINUOUS_BEAM -> WeaponFlux.PER_SECOND
            delivery != WeaponDelivery.BURST_BEAM && firing == WeaponFiring.SINGLE -> WeaponFlux.PER_SHOT
            else -> WeaponFlux.PER_BURST
        }
        return WeaponSemantics(delivery, firing, ammo, flux)
    }

    private fun missileSection(
        spec: MissileSpecAPI,
        row: (String, Any?, DetailQuality, String?) -> WeaponDetailRow
    ): WeaponDetailSection {
        // Reads a value defensively; failures, non-finite and negative values become null.
        fun safeFloat(read: () -> Float?): Float? =
            runCatching { read() }.getOrNull()?.takeIf { abs(it) <= Float.MAX_VALUE && it >= 0f }

        // Every read still yields a row even when its value is null; the explosion row is added
        // last, and only when explosionSpec reads without error and is non-null.
        return WeaponDetailSection(
            titleKey = "details.missile",
            rows = buildList {
                add(row("details.missileImpact", safeFloat { spec.impactStrength }, DetailQuality.EXACT, null))
                add(row("details.missileLaunchSpeed", safeFloat { spec.launchSpeed }, DetailQuality.EXACT, null))
                add(row("details.missileArming", safeFloat { spec.armingTime }, DetailQuality.EXACT, null))
                add(row("details.missileFlight", safeFloat { spec.maxFlightTime }, DetailQuality.EXACT, null))
                // Each ?. step yields null when a spec part is absent, and safeFloat passes that
                // null through.
                add(row("details.missileHealth", safeFloat { spec.hullSpec?.hitpoints }, DetailQuality.EXACT, null))
                add(row("details.missileSpeed", safeFloat { spec.hullSpec?.engineSpec?.maxSpeed }, DetailQuality.EXACT, null))
                add(row("details.missileAcceleration", safeFloat { spec.hullSpec?.engineSpec?.acceleration }, DetailQuality.EXACT, null))
                add(row("details.missileDeceleration", safeFloat { spec.hullSpec?.engineSpec?.deceleration }, DetailQuality.EXACT, null))
                add(row("details.missileTurnRate", safeFloat { spec.hullSpec?.engineSpec?.maxTurnRate }, DetailQuality.EXACT, null))
                add(row("details.missileTurnAcceleration", safeFloat { spec.hullSpec?.engineSpec?.turnAcceleration }, DetailQuality.EXACT, null))
            } + runCatching { spec.explosionSpec }.getOrNull()?.let { explosion ->
                listOf(row("details.missileExplosion", safeFloat { explosion.radius }, DetailQuality.EXACT, null))
            }.orEmpty()
        )
    }

    /*
     * Turns weapon statistics into display rows, and guards every value so that an exception, a
     * non-finite number or a negative number becomes null instead of spreading. The bonus helpers run
     * a base value forward through a StatBonus or back out of one. multiply and derive combine such
     * values, and any null input makes the combined result null. The name tables map engine enum names
     * to localization keys. row formats a value into a WeaponDetailRow and lowers its quality
     * to UNAVAILABLE when the value is null.
     */
	private fun applyBonus(base: Float?, bonus: StatBonus?): Float? {
		base ?: return null
		// A missing bonus leaves the base unchanged. An exception from computeEffective, or a
		// negative or non-finite result, gives null.
		return runCatching { bonus?.computeEffective(base) ?: base }
			.getOrNull()
			?.takeIf { it.isFinite() && it >= 0f }
	}

	// Recovers the unmodified value by treating the bonus as linear: effective = base + slope * x.
	private fun invertBonus(current: Float?, bonus: StatBonus?): Float? {
		current ?: return null
		bonus ?: return current
		return runCatching {
			// Sampling the bonus at 0 and 1 gives the intercept and slope. For example, a bonus
			// giving 10 at 0 and 12 at 1 maps a current 50 back to (50 - 10) / 2 = 20.
			val base = bonus.computeEffective(0f)
			val slope = bonus.computeEffective(1f) - base
			// A zero or negative slope cannot be inverted to a non-negative base, so the result is
			// null.
			if (!slope.isFinite() || slope <= 0f) null else (current - base) / slope
		}.getOrNull()?.takeIf { it.isFinite() && it >= 0f }
	}

	private fun multiply(base: Float?, vararg factors: Float?): Float? {
		base ?: return null
		// Any null, negative or non-finite factor rejects the whole product, so the non-null
		// assertion below cannot fail. For example, 3 with factors 2 and 0.5 gives 3.
		if (factors.any { it == null || !it.isFinite() || it < 0f }) return null
		return factors.fold(base) { acc, factor -> acc * factor!! }
			.takeIf { it.isFinite() && it >= 0f }
	}

	private fun addAndClamp(base: Float?, addition: Float?, min: Float, max: Float): Float? {
		if (base == null || addition == null || !addition.isFinite()) return null
		// A null base, or a null or non-finite addition, gives null; otherwise the sum is clamped
		// into min..max.
		return (base + addition).coerceIn(min, max).takeIf { it.isFinite() }
	}

	/**
	 * Names outside the table return null rather than a key.
	 */
	private fun behaviorKey(name: String): String? = when (name) {
		"CONSERVE_ALL" -> "details.ai.conserveAll"
		"RANGE_FROM_SHIP_RADIUS" -> "details.ai.rangeFromShipRadius"
		"RANGE_FROM_TARGETING_OVAL" -> "details.ai.rangeFromTargetingOval"
		"EXTRA_RANGE_ON_FIGHTER" -> "details.ai.extraFighterRange"
		"GROUP_LINKED" -> "details.ai.groupLinked"
		"GROUP_ALTERNATING" -> "details.ai.groupAlternating"
		"AUTOZOOM" -> "details.ai.autozoom"
		"USE_VS_FRIGATES" -> "details.ai.useVsFrigates"
		"USE_LESS_VS_SHIELDS" -> "details.ai.lessVsShields"
		"CONSERVE_FOR_ANTI_ARMOR" -> "details.ai.conserveArmor"
		"NO_MANUAL_FIRE" -> "details.ai.noManualFire"
		"MISSILE_SPREAD" -> "details.ai.missileSpread"
		"PD_ALSO" -> "details.ai.pdAlso"
		"PD_ONLY" -> "details.ai.pdOnly"
		"FIRE_WHEN_INEFFICIENT" -> "details.ai.fireInefficient"
		"CONSERVE_1" -> "details.ai.conserve1"
		"CONSERVE_2" -> "details.ai.conserve2"
		"CONSERVE_3" -> "details.ai.conserve3"
		"CONSERVE_4" -> "details.ai.conserve4"
		"CONSERVE_5" -> "details.ai.conserve5"
		"HEATSEEKER" -> "details.ai.heatseeker"
		"PD" -> "details.ai.pd"
		"ANTI_FTR" -> "details.ai.antiFighter"
		"DIRECT_AIM" -> "details.ai.directAim"
		"BOMB" -> "details.ai.bomb"
		"DANGEROUS" -> "details.ai.dangerous"
		"DO_NOT_AIM" -> "details.ai.noAim"
		"GUIDED_POOR" -> "details.ai.guidedPoor"
		"STRIKE" -> "details.ai.strike"
		"SYSTEM" -> "details.ai.system"
		"NO_TURN_RATE_BOOST_WHEN_IDLE" -> "details.ai.noIdleTurnBoost"
		"IGNORES_FLARES" -> "details.ai.ignoresFlares"
		"IMPORTANT" -> "details.ai.important"
		"RESET_BARREL_INDEX_ON_BURST" -> "details.ai.resetBarrel"
		"SHOW_IN_CODEX" -> "details.ai.showInCodex"
		"DO_NOT_CONSERVE" -> "details.ai.noConserve"
		else -> null
	}

	/**
	 * Unlike the other lookups, any value not listed throws IllegalStateException instead of
	 * returning null.
	 */
	private fun enumKey(value: Enum<*>): String = when (value) {
		WeaponDelivery.PROJECTILE -> "details.delivery.projectile"
		WeaponDelivery.CONTINUOUS_BEAM -> "details.delivery.continuous_beam"
		WeaponDelivery.MISSILE -> "details.delivery.missile"
		WeaponDelivery.BURST_BEAM -> "details.delivery.burst_beam"
		WeaponDelivery.UNKNOWN -> "details.delivery.unknown"
		WeaponFiring.SINGLE -> "details.firing.single"
		WeaponFiring.BURST -> "details.firing.burst"
		WeaponFiring.INTERRUPTIBLE_BURST -> "details.firing.interruptible_burst"
		WeaponAmmo.UNLIMITED -> "details.ammoMode.unlimited"
		WeaponAmmo.FINITE -> "details.ammoMode.finite"
		WeaponAmmo.REGENERATING -> "details.ammoMode.regenerating"
		WeaponAmmo.INVALID -> "details.ammoMode.invalid"
		WeaponFlux.ZERO_FLUX -> "details.flux.zero_flux"
		WeaponFlux.PER_SHOT -> "details.flux.per_shot"
		WeaponFlux.PER_BURST -> "details.flux.per_burst"
		WeaponFlux.PER_SECOND -> "details.flux.per_second"
		WeaponFlux.UNKNOWN -> "details.flux.unknown"
		else -> throw IllegalStateException("Unsupported weapon semantic: $value")
	}

	/**
	 * Group and value are joined with a dot, so "size" and "LARGE" match "size.LARGE". Pairs with
	 * no match give null.
	 */
	private fun displayKey(group: String, value: String): String? = when ("$group.$value") {
		"damage.ENERGY" -> "details.damage.energy"
		"damage.KINETIC" -> "details.damage.kinetic"
		"damage.HIGH_EXPLOSIVE" -> "details.damage.high_explosive"
		"damage.FRAGMENTATION" -> "details.damage.fragmentation"
		"damage.OTHER" -> "details.damage.other"
		"size.SMALL" -> "details.size.small"
		"size.MEDIUM" -> "details.size.medium"
		"size.LARGE" -> "details.size.large"
		"mount.LAUNCH_BAY" -> "details.mount.launch_bay"
		"mount.MISSILE" -> "details.mount.missile"
		"mount.BUILT_IN" -> "details.mount.built_in"
		"mount.SYNERGY" -> "details.mount.synergy"
		"mount.UNIVERSAL" -> "details.mount.universal"
		"mount.DECORATIVE" -> "details.mount.decorative"
		"mount.SYSTEM" -> "details.mount.system"
		"mount.BALLISTIC" -> "details.mount.ballistic"
		"mount.ENERGY" -> "details.mount.energy"
		"mount.HYBRID" -> "details.mount.hybrid"
		"mount.COMPOSITE" -> "details.mount.composite"
		"mount.STATION_MODULE" -> "details.mount.station_module"
		else -> null
	}

	/**
	 * Swallows any exception from the block and drops negative or non-finite results. safeInt does
	 * the same for negatives, and safeText does it for blank strings.
	 */
	private fun safeFloat(block: () -> Float): Float? = runCatching(block)
		.getOrNull()
		?.takeIf { it.isFinite() && it >= 0f }

	private fun safeInt(block: () -> Int): Int? = runCatching(block)
		.getOrNull()
		?.takeIf { it >= 0 }

	private fun safeText(block: () -> String): String? = runCatching(block)
		.getOrNull()
		?.takeIf { it.isNotBlank() }

	private fun derive(a: Float?, b: Float?, block: (Float, Float) -> Float): Float? {
		// Negative inputs are rejected before the block runs, so the block only sees non-negative
		// operands. Its result is checked again, so a division by zero that gives infinity becomes
		// null.
		if (a == null || b == null || a < 0f || b < 0f) return null
		return runCatching { block(a, b) }
			.getOrNull()
			?.takeIf { it.isFinite() && it >= 0f }
	}

	private fun derive(
		a: Float?,
		b: Float?,
		c: Float?,
		block: (Float, Float, Float) -> Float
	): Float? {
		// Applies the same checks as the two-operand form, to three operands.
		if (a == null || b == null || c == null || a < 0f || b < 0f || c < 0f) return null
		return runCatching { block(a, b, c) }
			.getOrNull()
			?.takeIf { it.isFinite() && it >= 0f }
	}

	/**
	 * A value within 0.005 of its truncated integer prints without decimals, so 12.003 shows "12"
	 * while 3.5 shows "3.50". Locale.ROOT keeps the decimal separator a dot.
	 */
	private fun number(value: Float): String = if (
		abs(value - value.toInt()) < 0.005f
	) {
		value.toInt().toString()
	} else {
		"%.2f".format(Locale.ROOT, value)
	}

	private fun row(
		key: String,
		value: Any?,
		quality: DetailQuality = DetailQuality.EXACT,
		valueKey: String? = null
	): WeaponDetailRow {
		val text = when (value) {
			// Null shows as a dash, and the row quality below becomes UNAVAILABLE.
			null -> "—"
			is Float -> number(value)
			is Double -> number(value.toFloat())
			else -> value.toString()
		}
		return WeaponDetailRow(
			labelKey = key,
			value = text,
			quality = if (value == null) DetailQuality.UNAVAILABLE else quality,
			valueKey = valueKey,
			numericValue = (value as? Number)?.toFloat()?.takeIf {
				it.isFinite() && it >= 0f
			}
		)
	}

    /*
     * Derives the numbers for weapon detail rows: ratios and periods from raw rates, non-negative
     * values from JSON fields, and rows that compare a current value with a base. Each helper returns
     * null instead of an unusable number. That null can be passed into liveSectionComparison, which
     * turns a missing current value into an unavailable row. Rows are built either through row
     * or directly with WeaponDetailRow.
     */
    // A row whose meaning is carried only by its value key, with an empty value.
    private fun semanticRow(key: String, valueKey: String?): WeaponDetailRow {
        return row(key, "", DetailQuality.EXACT, valueKey)
    }

    // A row for an enum-like value; the value key is looked up within the given group.
    private fun enumRow(key: String, value: String?, group: String): WeaponDetailRow {
        // A null value also leaves the value key null, so displayKey is never called with null.
        return row(key, value, DetailQuality.EXACT, value?.let { displayKey(group, it) })
    }

    private fun ratio(numerator: Float?, denominator: Float?): Float? {
        // Negative inputs are rejected here. A zero denominator is caught by the finite check
        // below: 3/0 gives infinity and 0/0 gives NaN, so both return null.
        if (numerator == null || denominator == null || numerator < 0f || denominator < 0f) {
            return null
        }
        return runCatching { numerator / denominator }
            .getOrNull()
            ?.takeIf { it.isFinite() && it >= 0f }
    }

    // Converts a positive per-second rate into a period; non-finite results are dropped.
    private fun period(perSecond: Float?): Float? {
        if (perSecond == null) {
            return null
        }
        // A rate of 4 per second gives a period of 0.25. A rate that is zero, negative or NaN
        // fails the check and returns null.
        return perSecond.takeIf { it > 0f }
            ?.let { 1f / it }
            ?.takeIf { it.isFinite() }
    }

    // JSON fields must be finite and non-negative before they can be used.
    private fun field(json: JSONObject?, name: String): Float? {
        // A null object or a missing key yields null or NaN, and both end up as null.
        return runCatching { json?.optDouble(name, Double.NaN)?.toFloat() }
            .getOrNull()
            ?.takeIf { it.isFinite() && it >= 0f }
    }

    // Compares the current value against the base value; the relative and
    // absolute changes are kept only when they are finite.
    private fun liveSectionComparison(
        name: String,
        current: Float?,
        base: Float?,
        quality: DetailQuality,
        benefit: BenefitDirection,
        change: ChangeDisplay = ChangeDisplay.ABSOLUTE,
    ): WeaponDetailRow {
        // When there is no current value, the base and the requested quality are ignored and the
        // row shows a dash.
        if (current == null) {
            return WeaponDetailRow(
                labelKey = name,
                value = "—",
                quality = DetailQuality.UNAVAILABLE,
            )
        }
        // Percent is a fraction, not a percentage: a current of 12 against a base of 10 gives 0.2.
        // A base of zero or below gives no percent.
        val percent = if (base == null || base <= 0f) {
            null
        } else {
            (current / base) - 1f
        }?.takeIf { it.isFinite() }
        // The delta needs only a non-null base, so a zero base still gives one: 12 against 0 gives
        // 12.
        val delta = base?.let { current - it }?.takeIf { it.isFinite() }
        return WeaponDetailRow(
            labelKey = name,
            value = number(current),
            quality = quality,
            baseValue = base?.let { number(it) },
            changeRatio = percent,
            changeValue = delta,
            changeDisplay = change,
            benefit = benefit,
            numericValue = current,
        )
    }

    /**
     * Integer values are converted to Float. The row always uses exact quality, neutral benefit
     * and absolute change display.
     */
    private fun liveSectionComparisonInt(name: String, current: Int?, base: Int?): WeaponDetailRow {
        return liveSectionComparison(
            name,
            current?.toFloat(),
            base?.toFloat(),
            DetailQuality.EXACT,
            BenefitDirection.NEUTRAL,
        )
    }
}
