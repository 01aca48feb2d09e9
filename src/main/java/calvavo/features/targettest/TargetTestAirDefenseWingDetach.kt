/*
 * When invoked, clears the wing's source bay, which unlinks the wing from the bay it launched
 * from.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.FighterWingAPI

internal class TargetTestAirDefenseWingDetach(
    private val wing: FighterWingAPI,
) : () -> Unit {
    override fun invoke() {
        wing.sourceBay = null
    }
}
