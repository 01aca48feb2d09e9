/*
 * Drives the ships of a target test: it hands one ship to the game's own AI with backing off
 * forbidden, and for scripted runs computes where the moving target is and how fast it moves at a
 * given time. motion picks one of four paths by trajectory, and the side-to-side and diagonal
 * paths share the ping-pong sweep from position. facing turns a pair of points into a heading in
 * degrees. initializeAI must run before maintainAI can succeed, because both need the ship to have
 * an AI.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.ShipwideAIFlags
import org.lwjgl.util.vector.Vector2f
import kotlin.math.atan2

internal object TargetTestFlyby {
    const val HALF_SPAN = 800f

    /**
     * Resets the AI, aims it at the opponent and applies the no-back-off rules before forcing an
     * evaluation, so the first decision already sees them; it throws if the reset leaves no AI.
     */
    fun initializeAI(ship: ShipAPI, opponent: ShipAPI) {
        ship.resetDefaultAI()
        ship.setShipTarget(opponent)
        maintainAI(ship)
        ship.shipAI?.forceCircumstanceEvaluation()
            ?: throw IllegalStateException("moving_target_native_ai_unavailable")
    }

    /** Reasserts the target-test no-back-off policy on the ship's AI. */
    fun maintainAI(ship: ShipAPI) {
        val ai = ship.shipAI
            ?: throw IllegalStateException("moving_target_native_ai_unavailable")
        // Both the config and the flags are set, and BACK_OFF is cleared, because an earlier
        // decision may already have set it.
        ai.config?.backingOffWhileNotVentingAllowed = false
        ai.aiFlags?.apply {
            setFlag(ShipwideAIFlags.AIFlags.DO_NOT_BACK_OFF, 1f)
            setFlag(ShipwideAIFlags.AIFlags.DO_NOT_BACK_OFF_EVEN_WHILE_VENTING, 1f)
            unsetFlag(ShipwideAIFlags.AIFlags.BACK_OFF)
        }
    }

    data class Motion(val location: Vector2f, val velocity: Vector2f)

    fun position(seconds: Float, speed: Float): Pair<Vector2f, Float> {
        /**
         * The target sweeps back and forth over a 3200-unit cycle. With speed 100 at 10 seconds,
         * ping is 1000, so x is 200 moving right; at ping 2000, x is 400 moving left.
         */
        val ping = (seconds * speed) % (HALF_SPAN * 4f)
        val local = if (ping < HALF_SPAN * 2f) -HALF_SPAN + ping else HALF_SPAN * 3f - ping
        return Vector2f(local, 0f) to if (ping < HALF_SPAN * 2f) speed else -speed
    }

    fun motion(
        seconds: Float,
        speed: Float,
        distance: Float,
        trajectory: TargetTestTrajectory
    ): Motion {
        require(!trajectory.nativeAI) { "Native AI owns moving target geometry" }
        if (trajectory == TargetTestTrajectory.ORBIT) {
            // The target moves on a circle of radius distance centred at (0, -distance), starting
            // at the origin; dividing by distance keeps its edge speed equal to speed.
            val angle = seconds * speed / distance
            return Motion(
                Vector2f(kotlin.math.sin(angle) * distance, kotlin.math.cos(angle) * distance - distance),
                Vector2f(kotlin.math.cos(angle) * speed, -kotlin.math.sin(angle) * speed)
            )
        }
        if (trajectory == TargetTestTrajectory.FRONT) {
            val minDistance = 300f
            val span = maxOf(HALF_SPAN, distance - minDistance)
            val loop = span * 2f
            // Adding loop before the second modulo keeps negative remainders within [0, loop).
            // With distance 1000, span is 800: at time zero travelled is 700 and actual is 1000,
            // and actual then falls toward 300 before turning back.
            val travelled = (((distance - minDistance - seconds * speed) % loop) + loop) % loop
            val approaching = travelled < span
            val actual = minDistance + if (approaching) travelled else loop - travelled
            val velocity = Vector2f(0f, if (approaching) -speed else speed)
            return Motion(Vector2f(0f, actual - distance), velocity)
        }
        val (local, velocity) = position(seconds, speed)
        if (trajectory == TargetTestTrajectory.DIAGONAL) {
            val root2 = 0.70710677f
            // The sweep is turned 45 degrees and raised by a share of distance.
            val location = Vector2f(local.x * root2, local.x * root2 + distance * 0.41421357f)
            return Motion(location, Vector2f(velocity * root2, velocity * root2))
        }

        return Motion(local, Vector2f(velocity, 0f))
    }

    /**
     * Gives the direction from target to shooter in degrees within [0, 360); a shooter straight
     * above the target gives 90.
     */
    fun facing(target: Vector2f, shooter: Vector2f): Float =
        ((Math.toDegrees(atan2(
            (shooter.y - target.y).toDouble(),
            (shooter.x - target.x).toDouble()
        )) + 360.0) % 360.0).toFloat()
}
