/*
 * Supplies a fighter wing's attack position offset as a zero-argument function, reading it from
 * the spec on each call.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.FighterWingSpecAPI

internal class AttackPositionOffsetProvider(private val spec: FighterWingSpecAPI) : (() -> Float?) {
    override fun invoke(): Float? = spec.attackPositionOffset
}
