/*
 * Adds each current wing member to the defense's outcomes with a null value; putIfAbsent keeps any
 * outcome already recorded.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.FighterWingAPI

internal class TargetTestAirDefenseWingMarker(
    private val wing: FighterWingAPI,
    private val defense: TargetTestAirDefense,
) : () -> Unit {
    override fun invoke() {
        wing.wingMembers.forEach { fighter ->
            defense.outcomes.putIfAbsent(fighter, null)
        }
    }
}
