/*
 * Supplies a fighter wing's tier as a zero-argument Int? function, reading it on each call.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.FighterWingSpecAPI

internal class TierProvider(private val spec: FighterWingSpecAPI) : (() -> Int?) {
    override fun invoke(): Int? = spec.tier
}
