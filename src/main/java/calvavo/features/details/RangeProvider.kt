/*
 * Supplies a fighter wing's range as a zero-argument Float? function, reading it on each call.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.FighterWingSpecAPI

internal class RangeProvider(private val spec: FighterWingSpecAPI) : (() -> Float?) {
    override fun invoke(): Float? = spec.range
}
