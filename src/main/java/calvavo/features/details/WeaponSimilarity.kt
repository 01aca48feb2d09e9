/*
 * Reduces a weapon spec to a Features record, decides whether another weapon is similar to a
 * reference weapon, and ranks the similar ones. extract wraps every spec getter in runCatching, so
 * a getter that throws leaves only that field null. match applies a fixed chain of gates, each
 * returning its own rejection Reason, then accepts on a shared role, on numericSimilarity or on
 * overlapping missile roles. An accepted Match carries a Proximity key list, and compare orders
 * two such lists best-first; the object keeps no mutable state.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.MissileSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import calvavo.search.WeaponAmmunition
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round

object WeaponSimilarity {
    /**
     * Any other type name, or a null type, makes match and numericSimilarity reject the pair.
     */
    private val combatTypes = setOf("BALLISTIC", "ENERGY", "MISSILE")

    /**
     * match only separates PURE from the other two, so AUXILIARY and NONE pass its PD gate
     * together; proximity still rewards an exact PD equality.
     */
    enum class PD {
        PURE,  // PD hint without PD_ALSO
        AUXILIARY,  // PD_ALSO hint
        NONE,  // No PD hint
    }

    /**
     * MIDDLE means the weapon carries neither the SR nor the LR tag.
     */
    enum class Range {
        SHORT,
        MIDDLE,
        LONG,
        CONFLICT,  // Tagged both SR and LR
    }

    enum class Ammo {
        NONE,
        FINITE,
        REGENERATING,
    }

    /**
     * The rejection reasons follow the order in which match tests them; the last three are
     * acceptance reasons, with role taking priority over numeric and numeric over missile role.
     */
    enum class Reason {
        SAME_ID,
        UNKNOWN_TYPE,
        UNSUPPORTED_COMBAT_TYPE,
        TYPE_MISMATCH,
        UNKNOWN_DAMAGE,
        DAMAGE_MISMATCH,
        DELIVERY_MISMATCH,
        UNKNOWN_PROFILE,
        PD_PROFILE_MISMATCH,
        RANGE_CONFLICT,
        RANGE_CLASS_MISMATCH,
        CATEGORY_MISMATCH,
        MATCH_ROLE,
        MATCH_NUMERIC,
        MATCH_MISSILE_ROLE,
    }

    /**
     * @property[id] Spec weapon id.
     *
     * @property[category] The weapon's primary role.
     *
     * @property[level] Numeric suffix of the first autofit category that extends [category].
     *
     * @property[type] Weapon type name.
     *
     * @property[damage] Damage type name.
     *
     * @property[pd] PD characteristic from the AI hints.
     *
     * @property[rangeClass] Range class from the SR and LR tags.
     *
     * @property[rate] DPS / damage per shot.
     *
     * @property[burstRate] (burst size - 1) / burst fire duration, for bursts of more than one shot.
     *
     * @property[burst] Whether the weapon in fact fires in burst.
     *
     * @property[ammo] When null, the ammunition kind is unknown.
     *
     * @property[missileRoles] The roles a missile weapon can perform. Only a non-empty value for missile.
     */
    data class Features(
        val id: String?,
        val category: String?,
        val level: Int?,
        val type: String?,
        val damage: String?,
        val size: String?,
        val beam: Boolean?,
        val pd: PD?,
        val rangeClass: Range?,
        val range: Double?,
        val shot: Double?,
        val dps: Double?,
        val rate: Double?,
        val burstRate: Double?,
        val burst: Boolean?,
        val ammo: Ammo?,
        val missileRoles: Set<String>,
    )

    /**
     * compare reads the keys lexicographically, and larger keys rank first; -1.0 and
     * -Double.MAX_VALUE mark missing data, so they sort behind any real value.
     */
    data class Proximity(val keys: List<Double>)

    /**
     * proximity is non-null only when similar is true.
     */
    data class Match(val similar: Boolean, val reason: Reason, val proximity: Proximity?)

    fun supportsCombatType(type: String?): Boolean = type in combatTypes

    fun extract(spec: WeaponSpecAPI): Features {
        val stats = spec.runCatching { derivedStats }.getOrNull()
        val category = spec.runCatching { AdvancedWeaponRules.weaponPrimaryRole(this) }.getOrNull()
        val autofitCategories = spec.runCatching { autofitCategoriesInPriorityOrder }.getOrNull().orEmpty()
        // "(?!)" never matches, so a missing category yields no level.
        val pattern = Regex("^${category ?: "(?!)"}([0-9]+)$")
        // The first autofit id in priority order that matches wins, and its digits become the
        // level; e.g. category "strike" with ids ["Strike2", "strike5"] gives level 2.
        val categoryLevel = autofitCategories.firstOrNull { categoryId ->
            pattern.matches(categoryId.trim().lowercase())
        }?.let { categoryId ->
            pattern.matchEntire(categoryId.trim().lowercase())?.groupValues?.get(1)?.toIntOrNull()
        }
        // PD_ALSO is tested first, so a weapon carrying both hints counts as AUXILIARY.
        val pd = spec.runCatching { aiHints }.getOrNull()?.let { hints ->
            when {
                hints.contains(WeaponAPI.AIHints.PD_ALSO) -> PD.AUXILIARY
                hints.contains(WeaponAPI.AIHints.PD) -> PD.PURE
                else -> PD.NONE
            }
        }
        // A null result here, like a null pd, later makes match return UNKNOWN_PROFILE.
        val rangeClass = spec.runCatching { tags }.getOrNull()?.let { tags ->
            val shortValue = "SR" in tags
            val longValue = "LR" in tags
            when {
                shortValue && longValue -> Range.CONFLICT
                shortValue -> Range.SHORT
                longValue -> Range.LONG
                else -> Range.MIDDLE
            }
        }
        // positive() turns zero, negative, NaN and infinite stats into null, so later ratios never
        // divide by zero.
        val dps = runCatching { stats?.dps }.getOrNull().positive()
        val shot = runCatching { stats?.damagePerShot }.getOrNull().positive()
        // e.g. dps 100 and 25 damage per shot give a rate of 4.0.
        val rate = if (dps != null && shot != null) (dps / shot).takeIf { it.isFinite() && it > 0.0 } else null
        val burstSize = runCatching { spec.burstSize }.getOrNull()
        val duration = runCatching { stats?.burstFireDuration }.getOrNull().positive()
        // e.g. a burst of 5 over a duration of 2.0 gives (5 - 1) / 2.0 = 2.0; single-shot weapons
        // get null.
        val burstRate = if (burstSize != null && burstSize > 1 && duration != null) (burstSize - 1) / duration else null
        // burst is null only when burstSize is unreadable; a positive burst duration alone also
        // counts as burst.
        val burst = burstSize?.let { it > 1 || duration != null }
        // UNKNOWN becomes null, which proximity's same() scores as 0 against any weapon.
        val ammo = when (WeaponAmmunition.read(spec)) {
            WeaponAmmunition.UNLIMITED -> Ammo.NONE
            WeaponAmmunition.FINITE -> Ammo.FINITE
            WeaponAmmunition.REGENERATING -> Ammo.REGENERATING
            WeaponAmmunition.UNKNOWN -> null
        }
        // Roles are collected only when the projectile spec is a MissileSpecAPI; e.g. ids "Swarm"
        // and "rocket3" give {"swarm", "rocket"}.
        val missileRoles = if (spec.runCatching { projectileSpec }.getOrNull() is MissileSpecAPI) {
            autofitCategories.mapNotNull { categoryId ->
                missileRolePattern.matchEntire(categoryId.trim().lowercase())?.groupValues?.get(1)
            }.toSet()
        } else emptySet()
        // The arguments are positional and must follow the order of the Features constructor.
        return Features(
            spec.runCatching { weaponId }.getOrNull(),
            category,
            categoryLevel,
            spec.runCatching { type?.name }.getOrNull(),
            spec.runCatching { damageType?.name }.getOrNull(),
            spec.runCatching { size?.name }.getOrNull(),
            spec.runCatching { isBeam }.getOrNull(),
            pd,
            rangeClass,
            spec.runCatching { maxRange }.getOrNull()?.positive(),
            shot,
            dps,
            rate,
            burstRate,
            burst,
            ammo,
            missileRoles,
        )
    }

    /**
     * The result is symmetric and lies in (0, 1], with 1.0 for equal values; e.g. 600 against 800
     * gives 0.75.
     */
    fun ratio(actual: Double?, perfect: Double?): Double? {
        return if (actual != null && perfect != null && actual.isFinite() && perfect.isFinite() && actual > 0.0 && perfect > 0.0) {
            min(actual, perfect) / max(actual, perfect)
        } else null
    }

    /**
     * Rounding to six decimals stops float noise from deciding an order; a missing value becomes
     * -1.0, below any ratio.
     */
    private fun quantized(value: Double?): Double {
        return if (value != null && value.isFinite()) round(value * 1_000_000.0) / 1_000_000.0 else -1.0
    }

    /**
     * The key order is the ranking priority: PD equality, then the count of comparable metrics,
     * then their combined closeness, and so on down to the dps ratio.
     */
    private fun proximity(reference: Features, other: Features): Proximity {
        val coordinates = listOf(
            ratio(reference.range, other.range),
            ratio(reference.shot, other.shot),
            ratio(reference.rate, other.rate),
        ).filterNotNull()
        // The product is the geometric mean of the available ratios; e.g. a range ratio of 0.75
        // and a shot ratio of 0.5 give sqrt(0.375) ≈ 0.612.
        val product = coordinates.takeIf { it.isNotEmpty() }?.fold(1.0) { accumulator, value ->
            accumulator * value
        }?.pow(1.0 / coordinates.size)
        // For the same category with both levels known, the key is minus the level distance, so 0
        // is best; otherwise -Double.MAX_VALUE ranks last.
        val level = if (reference.category != null && reference.category == other.category && reference.level != null && other.level != null) {
            -abs(reference.level.toDouble() - other.level.toDouble())
        } else -Double.MAX_VALUE
        return Proximity(
            listOf(
                reference.pd.same(other.pd),
                coordinates.size.toDouble(),
                quantized(product),
                level,
                reference.burst.same(other.burst),
                reference.ammo.same(other.ammo),
                quantized(ratio(reference.burstRate, other.burstRate)),
                quantized(ratio(reference.range, other.range)),
                quantized(ratio(reference.rate, other.rate)),
                quantized(ratio(reference.shot, other.shot)),
                quantized(ratio(reference.dps, other.dps)),
            ),
        )
    }

    /**
     * The result is negative when first holds the larger key at the first differing index, so an
     * ascending sort puts the closest match first; proximity always builds lists of equal length.
     */
    fun compare(first: Proximity, second: Proximity): Int {
        for (index in first.keys.indices) {
            val result = second.keys[index].compareTo(first.keys[index])
            if (result != 0) return result
        }
        return 0
    }

    /**
     * Null checks cover only the reference, but a null on the other side still fails its equality
     * test. Beams need range and dps ratios of at least 0.75; other weapons need range ≥ 0.60, dps
     * ≥ 0.50, shot ≥ 0.50 and rate ≥ 0.60. A missing ratio counts as -1.0 and fails.
     */
    fun numericSimilarity(reference: Features, other: Features): Boolean {
        if (!supportsCombatType(reference.type) || reference.type != other.type) return false
        if (reference.damage == null || reference.damage != other.damage) return false
        if (reference.beam == null || reference.beam != other.beam) return false
        if (reference.size == null || reference.size != other.size) return false
        return if (reference.beam == true) {
            (ratio(reference.range, other.range) ?: -1.0) >= 0.75 && (ratio(reference.dps, other.dps) ?: -1.0) >= 0.75
        } else {
            (ratio(reference.range, other.range) ?: -1.0) >= 0.60 &&
                (ratio(reference.dps, other.dps) ?: -1.0) >= 0.50 &&
                (ratio(reference.shot, other.shot) ?: -1.0) >= 0.50 &&
                (ratio(reference.rate, other.rate) ?: -1.0) >= 0.60
        }
    }

    /**
     * When a pair fails several gates, the first failing gate decides the reported reason.
     */
    fun match(reference: Features, other: Features): Match {
        if (reference.id != null && reference.id == other.id) return Match(false, Reason.SAME_ID, null)
        if (reference.type == null || other.type == null) return Match(false, Reason.UNKNOWN_TYPE, null)
        if (reference.type !in combatTypes || other.type !in combatTypes) return Match(false, Reason.UNSUPPORTED_COMBAT_TYPE, null)
        if (reference.type != other.type) return Match(false, Reason.TYPE_MISMATCH, null)
        if (reference.damage == null || other.damage == null) return Match(false, Reason.UNKNOWN_DAMAGE, null)
        if (reference.damage != other.damage) return Match(false, Reason.DAMAGE_MISMATCH, null)
        if (reference.beam == null || other.beam == null || reference.beam != other.beam) return Match(false, Reason.DELIVERY_MISMATCH, null)
        if (reference.pd == null || other.pd == null || reference.rangeClass == null || other.rangeClass == null) return Match(false, Reason.UNKNOWN_PROFILE, null)
        // Only the PURE versus not-PURE split matters here; AUXILIARY and NONE are
        // interchangeable.
        if ((reference.pd == PD.PURE) != (other.pd == PD.PURE)) return Match(false, Reason.PD_PROFILE_MISMATCH, null)
        if (reference.rangeClass == Range.CONFLICT || other.rangeClass == Range.CONFLICT) return Match(false, Reason.RANGE_CONFLICT, null)
        // Pure PD weapons skip the short-range check.
        if (reference.pd != PD.PURE && (reference.rangeClass == Range.SHORT) != (other.rangeClass == Range.SHORT)) {
            return Match(false, Reason.RANGE_CLASS_MISMATCH, null)
        }
        // All three acceptance tests are evaluated before the when block picks one reason.
        val numeric = numericSimilarity(reference, other)
        val role = reference.category != null && reference.category == other.category
        // missileRoles is empty for non-missile weapons, so this test can only pass for same-size
        // missiles that share a role.
        val missileRole = reference.type == "MISSILE" && reference.size != null &&
            reference.size == other.size && reference.missileRoles.intersect(other.missileRoles).isNotEmpty()
        val reason = when {
            role -> Reason.MATCH_ROLE
            numeric -> Reason.MATCH_NUMERIC
            missileRole -> Reason.MATCH_MISSILE_ROLE
            else -> return Match(false, Reason.CATEGORY_MISMATCH, null)
        }
        return Match(true, reason, proximity(reference, other))
    }

    data class Batch(
        val referenceId: String?,
        val matches: Map<String, Match>,
        val extractionCount: Int,
        val referenceProfile: Features? = null,
    )

    /**
     * A Float becomes a Double only when it is finite and positive; otherwise the result is null.
     */
    private fun Float?.positive(): Double? = this?.takeIf { it.isFinite() && it > 0f }?.toDouble()

    /**
     * Two nulls score 0.0, so unknown values never count as agreement.
     */
    private fun Any?.same(other: Any?): Double = if (this != null && other != null && this == other) 1.0 else 0.0

    /**
     * The digits are optional, so "strike" and "strike2" both yield "strike".
     */
    private val missileRolePattern = Regex("^(missile|strike|rocket|swarm)(?:[0-9]+)?$")
}
