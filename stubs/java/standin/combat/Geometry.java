/*
 * Part of the stand-in combat (the game cannot be had here): the few plane-geometry rules it needs:
 * angles in degrees (0 = +x, counter-clockwise), directions and distances between entities.
 */
package standin.combat;

import com.fs.starfarer.api.combat.CombatEntityAPI;
import org.lwjgl.util.vector.Vector2f;

final class Geometry {

    private Geometry() {
    }

    /** An angle brought into [0, 360). */
    static float normalize(float degrees) {
        float value = degrees % 360f;
        return value < 0f ? value + 360f : value;
    }

    /** The angle from one point to another. */
    static float angle(Vector2f from, Vector2f to) {
        return normalize((float) Math.toDegrees(Math.atan2(to.y - from.y, to.x - from.x)));
    }

    /** The smallest difference between two angles, in [0, 180]. */
    static float difference(float a, float b) {
        float diff = Math.abs(normalize(a) - normalize(b));
        return diff > 180f ? 360f - diff : diff;
    }

    static float distance(Vector2f a, Vector2f b) {
        float dx = a.x - b.x;
        float dy = a.y - b.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** The gap between a point and the edge of an entity's collision circle (0 inside it). */
    static float gap(Vector2f from, CombatEntityAPI to) {
        return Math.max(0f, distance(from, to.getLocation()) - to.getCollisionRadius());
    }

    /** The unit vector at an angle. */
    static Vector2f unit(float degrees) {
        double radians = Math.toRadians(degrees);
        return new Vector2f((float) Math.cos(radians), (float) Math.sin(radians));
    }

    /** The point on an entity's collision circle that faces a point. */
    static Vector2f edgeToward(CombatEntityAPI entity, Vector2f toward) {
        Vector2f dir = unit(angle(entity.getLocation(), toward));
        return new Vector2f(entity.getLocation().x + dir.x * entity.getCollisionRadius(),
                entity.getLocation().y + dir.y * entity.getCollisionRadius());
    }
}
