/*
 * Tests the public weapon statistics API that other mods call: a weapon spec is read into
 * sections of statistics, and two snapshots are compared row by row with the benefit of each
 * change.
 */
package calvavo.details

import calvavo.api.stats.StatisticBenefit
import calvavo.api.stats.StatisticQuality
import calvavo.api.stats.WeaponStatistics
import com.fs.starfarer.api.combat.DamageType
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.ProjectileSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import java.lang.reflect.Proxy
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * Builds weapon specs from JDK dynamic proxies instead of game objects, then checks read and
 * compare.
 */
class WeaponStatisticsTest {
    // A weapon spec answering from a map by getter name; unanswered getters give their type's zero.
    private inline fun <reified T> answering(values: Map<String, Any?>): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            if (values.containsKey(method.name)) values[method.name] else when (method.returnType) {
                // Primitive getters need a non-null default, because a proxy that returns null for
                // a primitive return type throws NullPointerException.
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Float.TYPE -> 0f
                else -> null
            }
        } as T

    /**
     * Every spec built here has 100 dps, 50 flux per second and an ordnance cost of 10; only the
     * damage per shot, the range and the damage type vary.
     */
    private fun gun(id: String, damagePerShot: Float, range: Float, damage: DamageType = DamageType.KINETIC): WeaponSpecAPI {
        // Burst damage equals damage per shot, matching the burst size of 1 on the spec below.
        val derived = answering<WeaponAPI.DerivedWeaponStatsAPI>(
            mapOf("getDps" to 100f, "getDamagePerShot" to damagePerShot, "getSustainedDps" to 100f, "getFluxPerSecond" to 50f,
                "getSustainedFluxPerSecond" to 50f, "getFluxPerDam" to 0.5f, "getBurstDamage" to damagePerShot)
        )
        // The projectile spec is an empty proxy, so all of its getters give zero or null.
        return answering(
            mapOf("getWeaponId" to id, "getWeaponName" to id, "getDerivedStats" to derived, "getMaxRange" to range,
                "getBurstSize" to 1, "getDamageType" to damage,
                "getProjectileSpec" to answering<ProjectileSpecAPI>(emptyMap()), "usesAmmo" to false, "getOrdnancePointCost" to 10f, "getTags" to emptySet<String>(),
                "getAIHints" to java.util.EnumSet.noneOf(WeaponAPI.AIHints::class.java))
        )
    }

    @Test
    fun `a spec is read into sections whose rows carry value, text and quality`() {
        val snapshot = WeaponStatistics.read(gun("light_gun", 50f, 700f))
        // The API version is asserted alongside the read, so a version change shows up here.
        assertEquals(1, WeaponStatistics.getApiVersion())
        assertEquals("light_gun", snapshot.weaponId)
        // Flattens every section's rows into one map keyed by row id, so rows can be looked up
        // without knowing their section.
        val rows = snapshot.sections.flatMap { it.rows }.associateBy { it.id }
        // Six sections, in a fixed order, from basic to handling.
        assertEquals(listOf("details.basic", "details.output", "details.flux", "details.firing", "details.ammo", "details.handling"),
            snapshot.sections.map { it.id })
        assertEquals(700f, rows.getValue("details.range").value)
        // Damage per hit is read directly from the spec, so it is EXACT.
        assertEquals(StatisticQuality.EXACT, rows.getValue("details.dph").quality)
        // DPS per OP is 100 dps divided by 10 OP, shown as "10" and marked DERIVED because it is
        // computed.
        assertEquals("10", rows.getValue("details.dpsPerOp").text)
        assertEquals(StatisticQuality.DERIVED, rows.getValue("details.dpsPerOp").quality)
    }

    @Test
    fun `damage figures are compared only between weapons of the same damage type`() {
        val candidate = WeaponStatistics.read(gun("light_gun", 50f, 700f))
        // compare takes the candidate first and the current weapon second; rows are keyed by id
        // for lookup.
        val same = WeaponStatistics.compare(candidate, WeaponStatistics.read(gun("old_gun", 40f, 600f))).associateBy { it.id }
        // The change is candidate minus current: 50 minus 40 gives 10 damage per hit, and a higher
        // value is the benefit.
        assertEquals(10f, same.getValue("details.dph").change)
        assertEquals(StatisticBenefit.HIGHER, same.getValue("details.dph").benefit)
        // Range changes by 700 minus 600, which is 100.
        assertEquals(100f, same.getValue("details.range").change)
        val other = WeaponStatistics.compare(candidate, WeaponStatistics.read(gun("laser", 40f, 600f, DamageType.ENERGY)))
            .associateBy { it.id }
        // Against an ENERGY weapon the damage per hit change is null, because damage figures are
        // compared only for the same damage type.
        assertEquals(null, other.getValue("details.dph").change)
        // Range has no damage type, so it is still compared: 100.
        assertEquals(100f, other.getValue("details.range").change)
    }
}
