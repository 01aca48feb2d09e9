/*
 * Classifies game weapon specs for the refit picker in three ways: a single autofit role, a
 * numeric sort key for each sort mode, and a set of string tags naming special mechanics. The role
 * lookup trusts the single autofit category first and falls back to the priority-ordered list only
 * when that category is blank. Similarity checks extract both specs through WeaponSimilarity
 * before comparing them. Spec reads that may throw are wrapped in runCatching, so a failing getter
 * yields no tag or a null sort value instead of an exception. No state is kept between calls apart
 * from two constant lookup tables.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.BeamWeaponSpecAPI
import com.fs.starfarer.api.loading.MissileSpecAPI
import com.fs.starfarer.api.loading.ProjectileSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import calvavo.features.picker.WeaponSortMode
import java.util.Locale

object AdvancedWeaponRules {
    /**
     * Roles accepted from the single autofit category; any other non-blank category makes the role
     * null.
     */
    private val knownRoles = setOf(
        "kinetic",
        "he",
        "energy",
        "pd",
        "beam",
        "strike",
        "missile",
        "utility",
        "rocket",
        "swarm"
    )

    // Priority-ordered autofit categories may carry a numeric suffix, e.g. "kinetic2".
    private val priorityRole = Regex(
        "^(kinetic|he|energy|pd|beam|strike|missile|utility|rocket|swarm)(?:[0-9]+)?$"
    )

    /**
     * A non-blank autofitCategory decides the result outright, and an unknown value returns null
     * without consulting the list. Otherwise only the first non-blank list entry is used,
     * lowercased, and its digit suffix is stripped, so "Kinetic2" gives "kinetic" while "flak"
     * gives null.
     */
    internal fun weaponPrimaryRole(spec: WeaponSpecAPI): String? {
        spec.autofitCategory?.trim()?.lowercase(Locale.ROOT)
            ?.takeIf { it.isNotEmpty() }
            ?.let { return if (it in knownRoles) it else null }

        val first = spec.autofitCategoriesInPriorityOrder?.firstNotNullOfOrNull { raw ->
            raw?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
        } ?: return null
        return priorityRole.matchEntire(first)?.groupValues?.get(1)
    }

    /**
     * Returns null when the mode cannot be computed, when the result is non-finite or negative, or
     * when any stat read throws.
     */
    fun weaponSortValue(spec: WeaponSpecAPI, mode: WeaponSortMode): Float? = runCatching {
        val stats = spec.derivedStats
        val value = when (mode) {
            WeaponSortMode.DPS -> stats.dps
            WeaponSortMode.DPH -> stats.damagePerShot
            WeaponSortMode.FLUX_PER_SHOT -> {
                // Beams and non-positive damage or DPS are rejected because the formula below
                // divides by dps and assumes discrete shots.
                if (spec.isBeam || !stats.damagePerShot.isFinite() ||
                    stats.damagePerShot <= 0f || !stats.dps.isFinite() ||
                    stats.dps <= 0f || !stats.fluxPerSecond.isFinite() ||
                    stats.fluxPerSecond < 0f
                ) {
                    return@runCatching null
                }
                // damagePerShot / dps is the number of seconds per shot. For example, 300 flux/s
                // with 150 damage per shot and 600 DPS gives 0.25 s, so 75 flux per shot. The math
                // uses Double so an overflow can be caught on the next line.
                val result = stats.fluxPerSecond.toDouble() * stats.damagePerShot / stats.dps
                if (!result.isFinite() || result > Float.MAX_VALUE) return@runCatching null
                result.toFloat()
            }
            WeaponSortMode.FLUX_PER_DAMAGE -> stats.fluxPerDam
            WeaponSortMode.FLUX_PER_SECOND -> stats.fluxPerSecond
            WeaponSortMode.DPS_PER_OP, WeaponSortMode.DPH_PER_OP -> {
                // A zero or non-finite cost returns null rather than an infinite ratio. For
                // example, 200 DPS at 10 OP sorts as 20.
                val ops = spec.getOrdnancePointCost(null)
                if (!ops.isFinite() || ops <= 0f) return@runCatching null
                (if (mode == WeaponSortMode.DPS_PER_OP) stats.dps else stats.damagePerShot) / ops
            }
            // These modes don't rank by a stat, so every spec gets the same key.
            WeaponSortMode.NONE,
            WeaponSortMode.VALUE_BORDERS -> 0f
        }
        value.takeIf { it.isFinite() && it >= 0f }
    }.getOrNull()

    /**
     * Always returns zero or one key, because only the primary role is used.
     */
    fun weaponRoleKeys(spec: WeaponSpecAPI): Set<String> =
        weaponPrimaryRole(spec)?.let { setOf(it) } ?: emptySet()

    /**
     * Only the similar flag of the match result is used.
     */
    fun weaponIsSimilar(candidate: WeaponSpecAPI, reference: WeaponSpecAPI): Boolean {
        val result = WeaponSimilarity.match(
            WeaponSimilarity.extract(candidate),
            WeaponSimilarity.extract(reference)
        )
        return result.similar
    }

    internal fun weaponHasNumericSimilarity(first: WeaponSpecAPI, second: WeaponSpecAPI): Boolean =
        WeaponSimilarity.numericSimilarity(
            WeaponSimilarity.extract(first),
            WeaponSimilarity.extract(second)
        )

    /**
     * The tags go into an insertion-ordered set, so they come out in the order they are checked.
     * Each else-if pair adds its tag once, whichever source supplies it. The installed weapon is
     * used only for the WEAPON_EFFECT check.
     */
    fun weaponExtraMechanisms(spec: WeaponSpecAPI, installed: WeaponAPI? = null): Set<String> {
        val result = linkedSetOf<String>()
        if (runCatching { installed?.effectPlugin != null }.getOrDefault(false)) {
            result += "WEAPON_EFFECT"
        }
        if (spec is BeamWeaponSpecAPI) {
            if (runCatching { !spec.effectClassName.isNullOrBlank() }.getOrDefault(false)) {
                result += "BEAM_EFFECT"
            } else if (runCatching { spec.beamEffect != null }.getOrDefault(false)) {
                result += "BEAM_EFFECT"
            }
        }
        // ProjectileSpecAPI is tested before MissileSpecAPI, so a spec that matches both gets only
        // the projectile tags. Any other type is tagged CUSTOM_PROJECTILE, and a null or throwing
        // read adds nothing.
        when (val projectile = runCatching { spec.projectileSpec }.getOrNull()) {
            is ProjectileSpecAPI -> {
                if (runCatching { !projectile.onHitClassName.isNullOrBlank() }.getOrDefault(false)) {
                    result += "ON_HIT"
                } else if (runCatching { projectile.onHitEffect != null }.getOrDefault(false)) {
                    result += "ON_HIT"
                }
                if (runCatching { !projectile.onFireClassName.isNullOrBlank() }.getOrDefault(false)) {
                    result += "ON_FIRE"
                } else if (runCatching { projectile.onFireEffect != null }.getOrDefault(false)) {
                    result += "ON_FIRE"
                }
                if (runCatching { projectile.behaviorSpec != null }.getOrDefault(false)) {
                    result += "PROJECTILE_BEHAVIOR"
                } else if (runCatching {
                        (projectile.behaviorJSON?.length() ?: 0) > 0
                    }.getOrDefault(false)
                ) {
                    result += "PROJECTILE_BEHAVIOR"
                }
            }

            is MissileSpecAPI -> {
                // A MIRV behavior string marks a payload that splits.
                if (runCatching { projectile.behaviorSpec?.behavorString == "MIRV" }
                        .getOrDefault(false)) {
                    result += "SPLIT_PAYLOAD"
                }
                // This compares the exact class name, so any other on-hit class does not count. A
                // matching missile still also gets ON_HIT below.
                if (runCatching {
                        projectile.onHitClassName ==
                            "com.fs.starfarer.api.impl.combat.BreachOnHitEffect"
                    }.getOrDefault(false)) {
                    result += "ARMOR_STRIPPING"
                }
                if (runCatching {
                        projectile.onFireClassName ==
                            "com.fs.starfarer.api.impl.combat.dem.DEMEffect"
                    }.getOrDefault(false)) {
                    result += "BEAM_PAYLOAD"
                }
                if (runCatching { !projectile.onHitClassName.isNullOrBlank() }.getOrDefault(false)) {
                    result += "ON_HIT"
                } else if (runCatching { projectile.onHitEffect != null }.getOrDefault(false)) {
                    result += "ON_HIT"
                }
                if (runCatching { !projectile.onFireClassName.isNullOrBlank() }.getOrDefault(false)) {
                    result += "ON_FIRE"
                } else if (runCatching { projectile.onFireEffect != null }.getOrDefault(false)) {
                    result += "ON_FIRE"
                }
                if (runCatching { projectile.behaviorSpec != null }.getOrDefault(false)) {
                    result += "MISSILE_BEHAVIOR"
                } else if (runCatching {
                        (projectile.behaviorJSON?.length() ?: 0) > 0
                    }.getOrDefault(false)
                ) {
                    result += "MISSILE_BEHAVIOR"
                }
            }

            null -> Unit
            else -> result += "CUSTOM_PROJECTILE"
        }
        // This is set when the spec flags that its tooltip DPS is not shown.
        if (runCatching { spec.isNoDPSInTooltip }.getOrDefault(false)) {
            result += "NONSTANDARD_DPS"
        }
        if (runCatching { spec.hasTag("damage_special") }.getOrDefault(false)) {
            result += "SPECIAL_DAMAGE"
        }
        if (runCatching { !spec.customPrimary.isNullOrBlank() }.getOrDefault(false)) {
            result += "CUSTOM_DESCRIPTION"
        } else if (runCatching { !spec.customAncillary.isNullOrBlank() }.getOrDefault(false)) {
            result += "CUSTOM_DESCRIPTION"
        }
        // All three conditions must hold: ammo is used, the capacity is positive, and the
        // regeneration rate is positive.
        if (runCatching {
                spec.usesAmmo() && spec.maxAmmo > 0 && spec.ammoPerSecond > 0f
            }.getOrDefault(false)) {
            result += "REGENERATING_MAGAZINE"
        }
        if (runCatching { spec.isInterruptibleBurst }.getOrDefault(false)) {
            result += "INTERRUPTIBLE_BURST"
        }
        if (runCatching { spec.isBurstBeam }.getOrDefault(false)) {
            result += "BURST_BEAM"
        }
        // Any one of the three timings adds a single CHARGE_CYCLE tag.
        if (runCatching { spec.chargeTime > 0f }.getOrDefault(false)) {
            result += "CHARGE_CYCLE"
        } else if (runCatching { spec.beamChargeupTime > 0f }.getOrDefault(false)) {
            result += "CHARGE_CYCLE"
        } else if (runCatching { spec.beamChargedownTime > 0f }.getOrDefault(false)) {
            result += "CHARGE_CYCLE"
        }
        // The set is empty when no mechanism applies.
        return result
    }
}
