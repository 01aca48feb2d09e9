/*
 * Supplies a shield spec's phase upkeep through a zero-argument function, reading it fresh on each
 * invocation.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.ShipHullSpecAPI

internal class PhaseUpkeepProvider(private val shield: ShipHullSpecAPI.ShieldSpecAPI) : (() -> Float?) {
    override fun invoke(): Float? = shield.getPhaseUpkeep()
}
