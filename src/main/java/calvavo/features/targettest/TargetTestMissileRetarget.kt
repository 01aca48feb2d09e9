/*
 * Moves a missile onto a new target only if shooter fired it and its guided AI currently targets
 * previous. The result tells whether the target was changed.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.GuidedMissileAI
import com.fs.starfarer.api.combat.MissileAPI
import com.fs.starfarer.api.combat.ShipAPI

internal object TargetTestMissileRetarget {
    fun transfer(
        missile: MissileAPI,
        shooter: ShipAPI,
        previous: ShipAPI,
        replacement: ShipAPI
    ): Boolean {
        if (missile.source != shooter) return false
        val ai = missile.missileAI as? GuidedMissileAI ?: return false
        if (ai.target != previous) return false
        ai.target = replacement
        return true
    }
}
