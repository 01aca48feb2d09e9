/*
 * Supplies a fighter wing's fighter count as a zero-argument function, reading it from the spec on
 * each call.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.FighterWingSpecAPI

internal class NumFightersProvider(private val spec: FighterWingSpecAPI) : (() -> Int?) {
    override fun invoke(): Int? = spec.numFighters
}
