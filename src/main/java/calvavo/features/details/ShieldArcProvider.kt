/*
 * Supplies a shield spec's arc as a zero-argument Float? function, reading it on each call.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.ShipHullSpecAPI

internal class ShieldArcProvider(private val shield: ShipHullSpecAPI.ShieldSpecAPI) : (() -> Float?) {
    override fun invoke(): Float? = shield.arc
}
