/*
 * Limits the player during manual firing. enabled is true only for manual runs in FIRING, and
 * restrict blocks each command for one frame, so it must be called every frame.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.ShipCommand

internal object TargetTestPlayerControl {
    /**
     * Firing itself is not listed, so the ship can still shoot while held in place.
     */
    private val blocked = listOf(
        ShipCommand.TURN_LEFT, ShipCommand.TURN_RIGHT,
        ShipCommand.STRAFE_LEFT, ShipCommand.STRAFE_RIGHT,
        ShipCommand.ACCELERATE, ShipCommand.ACCELERATE_BACKWARDS, ShipCommand.DECELERATE,
        ShipCommand.USE_SYSTEM, ShipCommand.VENT_FLUX,
        ShipCommand.TOGGLE_SHIELD_OR_PHASE_CLOAK, ShipCommand.TOGGLE_AUTOFIRE
    )

    fun enabled(manual: Boolean, phase: TargetTestRun.Phase?): Boolean =
        manual && phase == TargetTestRun.Phase.FIRING

    /** Blocks movement, system, venting, shield and autofire commands for the current frame. */
    fun restrict(ship: ShipAPI) = blocked.forEach(ship::blockCommandForOneFrame)
}
