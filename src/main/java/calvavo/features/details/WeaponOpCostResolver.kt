/*
 * Works out the ordnance point cost a weapon has once fitted on its ship, or null when no base
 * cost is known. The base cost goes through the ship's type-and-size stat modifier, is rounded to
 * a whole number, and is then passed through each registered cost listener in turn. Every engine
 * call is wrapped so that a throwing or missing value keeps the cost from the previous step
 * instead of failing the lookup. A weapon with no ship returns the base cost unchanged.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.combat.listeners.WeaponOPCostModifier
import com.fs.starfarer.api.loading.WeaponSpecAPI
import kotlin.math.abs
import kotlin.math.roundToInt

internal object WeaponOpCostResolver {
    fun resolve(weapon: WeaponAPI, spec: WeaponSpecAPI, base: Float?): Float? {
        // With no base cost there is nothing to adjust, so null is passed straight through.
        if (base == null) return null

        val stats = runCatching { weapon.ship?.mutableStats }.getOrNull() ?: return base
        val type = runCatching { weapon.type }.getOrNull()
        val size = runCatching { weapon.size }.getOrNull()
        val key = modifierKey(type, size)
        // When there is no key, or the modifier lookup throws, the base cost is used unchanged.
        val afterSizeModifier = key?.let {
            runCatching { stats.dynamic.getMod(it).computeEffective(base) }.getOrNull()
        } ?: base
        // A non-finite cost cannot be rounded, so no cost is reported for it.
        var cost = if (abs(afterSizeModifier) <= Float.MAX_VALUE) afterSizeModifier.roundToInt()
        else return null
        // A failing listener lookup gives an empty list, which leaves the rounded cost as the
        // result.
        val listeners = runCatching {
            stats.getListeners(WeaponOPCostModifier::class.java)?.toList().orEmpty()
        }.getOrDefault(emptyList())
        // Listeners chain, so each one receives the previous listener's output; a listener that
        // throws or returns null keeps the current cost.
        for (listener in listeners) {
            cost = runCatching { listener.getWeaponOPCost(stats, spec, cost) }.getOrNull() ?: cost
        }
        // A negative result is clamped, so a chain that ends at -3 reports 0.
        return cost.coerceAtLeast(0).toFloat()
    }

    /**
     * Only the three known types and three known sizes produce a key; any other combination means
     * no size modifier is applied.
     */
    private fun modifierKey(type: WeaponAPI.WeaponType?, size: WeaponAPI.WeaponSize?): String? =
        when (type) {
            WeaponAPI.WeaponType.BALLISTIC -> when (size) {
                WeaponAPI.WeaponSize.SMALL -> "small_ballistic_mod"
                WeaponAPI.WeaponSize.MEDIUM -> "medium_ballistic_mod"
                WeaponAPI.WeaponSize.LARGE -> "large_ballistic_mod"
                else -> null
            }
            WeaponAPI.WeaponType.ENERGY -> when (size) {
                WeaponAPI.WeaponSize.SMALL -> "small_energy_mod"
                WeaponAPI.WeaponSize.MEDIUM -> "medium_energy_mod"
                WeaponAPI.WeaponSize.LARGE -> "large_energy_mod"
                else -> null
            }
            WeaponAPI.WeaponType.MISSILE -> when (size) {
                WeaponAPI.WeaponSize.SMALL -> "small_missile_mod"
                WeaponAPI.WeaponSize.MEDIUM -> "medium_missile_mod"
                WeaponAPI.WeaponSize.LARGE -> "large_missile_mod"
                else -> null
            }
            else -> null
        }
}
