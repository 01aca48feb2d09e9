/*
 * Supplies a fighter wing's attack run range, reading it from the spec on every invocation.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.FighterWingSpecAPI

internal class AttackRunRangeProvider(private val spec: FighterWingSpecAPI) : (() -> Float?) {
    override fun invoke(): Float? = spec.attackRunRange
}
