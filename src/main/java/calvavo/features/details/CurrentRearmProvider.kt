/*
 * Derives the current fighter rearm time from the base refit time and an extra fraction read from
 * the ship's dynamic stats. A missing base, missing stats or missing dynamic stats returns null.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.MutableShipStatsAPI

internal class CurrentRearmProvider(private val baseRefit: Float?, private val stats: MutableShipStatsAPI?) : (() -> Float?) {
    override fun invoke(): Float? {
        val base = baseRefit ?: return null
        val s = stats ?: return null
        val dynamic = s.dynamic ?: return null
        val extra = dynamic.getValue("fighter_rearm_time_extra_fraction_of_base_refit_time_mod", 0f)
        // Rearm time is a fraction of the base refit time, plus any extra fraction from modifiers
        val mult = 0.55f + extra
        // For example, a base of 10 with an extra of 0.1 gives 10 × 0.65 = 6.5, and an extra of 0
        // gives 5.5.
        return base * mult
    }
}
