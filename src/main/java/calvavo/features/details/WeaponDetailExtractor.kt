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

import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.MissileSpecAPI
import com.fs.starfarer.api.loading.ProjectileSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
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

}
