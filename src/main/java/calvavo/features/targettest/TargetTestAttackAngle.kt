/*
 * Maps each attack direction to a bearing around the defender and places an attacker at a distance
 * along it. inboundFacing turns it back toward the defender, so REAR at 270 faces 90.
 */
package calvavo.features.targettest

import kotlin.math.cos
import kotlin.math.sin

import org.lwjgl.util.vector.Vector2f

/** Bearings in degrees, counter-clockwise from the positive x axis. */
internal enum class TargetTestAttackAngle(val labelKey: String, val bearing: Float) {
    FRONT("targetTest.angle.front", 90f),
    LEFT("targetTest.angle.left", 180f),
    RIGHT("targetTest.angle.right", 0f),
    REAR("targetTest.angle.rear", 270f);

    /**
     * FRONT at distance 1000 from (0, 0) gives (0, 1000), apart from float rounding of cos 90°.
     */
    fun origin(defender: Vector2f, distance: Float): Vector2f {
        val radians = Math.toRadians(bearing.toDouble())
        return Vector2f(
            defender.x + (cos(radians) * distance).toFloat(),
            defender.y + (sin(radians) * distance).toFloat()
        )
    }

    /** Facing from the origin back toward the defender, opposite the bearing. */
    val inboundFacing: Float get() = (bearing + 180f) % 360f
}
