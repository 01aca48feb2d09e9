/*
 * Reads two weapon specs by id into comparable numbers, then scales their damage by a target's
 * defenses. capture resolves each id through the game settings. measure then takes numeric rows
 * from WeaponDetailExtractor by label key. A failed lookup leaves that side null and stores the
 * exception text as its error. Values.against multiplies damage, dps and sustained dps by the
 * product of the type, armor and shield factors that defense returns.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.DamageType
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import calvavo.features.details.WeaponDetailExtractor
import calvavo.features.details.WeaponDetailRow

internal data class TargetTestTheory(
    val a: Values?,
    val b: Values?,
    val errorA: String? = null,
    val errorB: String? = null
) {
    data class Values(
        val id: String,
        val damage: Double?,
        val dps: Double?,
        val sustainedDps: Double?,
        val range: Double?,
        val flux: Double?,
        val ammo: Double?,
        val reload: Double?,
        val damageType: DamageType = DamageType.ENERGY,
        val beam: Boolean = false
    ) {
        /**
         * Shields take priority: any non-null efficiency ignores armor completely, and zero or
         * negative armor uses the hull multiplier.
         */
        fun defense(armor: Float, shieldEfficiency: Float?): Defense = when {
            shieldEfficiency != null -> Defense(damageType.shieldMult.toDouble(), 1.0, shieldEfficiency.toDouble())
            armor <= 0f -> Defense(damageType.hullMult.toDouble(), 1.0, 1.0)
            else -> armorDefense(armor, armor)
        }

        fun armorDefense(
            remaining: Float,
            maximum: Float,
            minimumFraction: Float = 0.05f
        ): Defense {
            val typeMult = damageType.armorMult.toDouble()
            // Beams use half their dps as the per-hit figure, while other weapons use damage per
            // hit.
            val rawDps = if (beam) dps?.times(0.5) else damage
            // For example, 100 incoming against 300 effective armor gives 100 / 400 = 0.25. Null,
            // zero, negative or non-finite incoming damage leaves armorMult null.
            val incomingDps = rawDps?.times(typeMult)
            // Armor never counts below minimumFraction of maximum, so remaining 0 with maximum
            // 1000 gives 50.
            val effectiveArmor = maxOf(remaining, maximum * minimumFraction).toDouble()
            // Damage vs armor ratio, never below 15%
            val armorMult = incomingDps
                ?.takeIf { it.isFinite() && it > 0.0 }
                ?.let { maxOf(0.15, it / (it + effectiveArmor)) }
            return Defense(typeMult, armorMult, 1.0)
        }

        fun against(armor: Float, shieldEfficiency: Float?): Values {
            val multiplier = defense(armor, shieldEfficiency).total
            // A null total clears all three damage figures instead of leaving them unscaled.
            return if (multiplier == null) copy(damage = null, dps = null, sustainedDps = null) else copy(
                damage = damage?.times(multiplier),
                dps = dps?.times(multiplier),
                sustainedDps = sustainedDps?.times(multiplier)
            )
        }

        data class Defense(
            val type: Double,
            val armor: Double?,
            val shield: Double
        ) {
            /**
             * The total is null whenever the armor factor is null.
             */
            val total: Double?
                get() = armor?.let { type * it * shield }
        }
    }

    companion object {
        fun capture(a: String?, b: String?): TargetTestTheory {
            val first = captureRead(a)
            val second = captureRead(b)
            return TargetTestTheory(
                a = first.getOrNull(),
                b = second.getOrNull(),
                errorA = captureReason(first),
                errorB = captureReason(second)
            )
        }

        fun measure(weapon: WeaponAPI): Values = measure(weapon.spec)

        fun measure(spec: WeaponSpecAPI): Values {
            val rows = WeaponDetailExtractor.extract(spec).sections.flatMap { it.rows }
            return Values(
                id = spec.weaponId,
                damage = measureValue(rows, "details.dph"),
                dps = measureValue(rows, "details.dps", "details.cycleDps"),
                sustainedDps = measureValue(rows, "details.sustainedDps"),
                range = measureValue(rows, "details.range"),
                flux = measureValue(rows, "details.fluxSecond"),
                ammo = measureValue(rows, "details.maxAmmo"),
                reload = measureValue(rows, "details.reloadTime"),
                damageType = spec.damageType ?: DamageType.ENERGY,
                beam = spec.isBeam
            )
        }

        /**
         * A null id throws from checkNotNull inside runCatching, so it becomes an error message
         * and is not thrown to the caller.
         */
        private fun captureRead(id: String?): Result<Values> = runCatching {
            measure(Global.getSettings().getWeaponSpec(checkNotNull(id)))
        }

        /**
         * Uses the exception's simple class name when it has no message, and returns null on
         * success.
         */
        private fun captureReason(result: Result<Values>): String? =
            result.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName }

        /**
         * The order of rows decides the match, not the order of keys. A matching row with no
         * numeric value yields null even if a later row also matches.
         */
        private fun measureValue(rows: List<WeaponDetailRow>, vararg keys: String): Double? =
            rows.firstOrNull { it.labelKey in keys }?.numericValue?.toDouble()
    }
}
