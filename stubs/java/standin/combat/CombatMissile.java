/*
 * Stand-in for the game's missile (MissileAPI, GuidedMissileAI; the game cannot be had here). A
 * missile flies at its spec's top speed (its hull's engine speed, else its launch speed) and turns
 * each frame toward its guidance target, which scripts may change; it hits when it reaches the
 * target's collision circle, runs out after its spec's flight time (else its range's worth of
 * flight), and can be shot down: it has its missile hull's hit points.
 */
package standin.combat;

import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.GuidedMissileAI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.loading.MissileSpecAPI;
import com.fs.starfarer.combat.CombatEngine;

public class CombatMissile extends CombatProjectile implements MissileAPI {

    /** Hit points and radius of a missile whose spec has no hull (invented). */
    public static final float DEFAULT_HITPOINTS = 100f;
    public static final float DEFAULT_RADIUS = 10f;

    private final Guidance guidance = new Guidance();

    CombatMissile(CombatEngine engine, CombatWeapon weapon, CombatEntityAPI target, float aim, float damage, float emp) {
        super(engine, weapon, target, aim, damage, emp, weapon.getProjectileSpeed(), hitpoints(weapon), radius(weapon));
        MissileSpecAPI spec = spec(weapon);
        if (spec != null && spec.getMaxFlightTime() > 0f) lifetime = spec.getMaxFlightTime();
    }

    private static MissileSpecAPI spec(CombatWeapon weapon) {
        Object spec = weapon.getSpec().getProjectileSpec();
        return spec instanceof MissileSpecAPI ? (MissileSpecAPI) spec : null;
    }

    private static float hitpoints(CombatWeapon weapon) {
        MissileSpecAPI spec = spec(weapon);
        return spec != null && spec.getHullSpec() != null && spec.getHullSpec().getHitpoints() > 0f
                ? spec.getHullSpec().getHitpoints() : DEFAULT_HITPOINTS;
    }

    private static float radius(CombatWeapon weapon) {
        MissileSpecAPI spec = spec(weapon);
        return spec != null && spec.getHullSpec() != null && spec.getHullSpec().getCollisionRadius() > 0f
                ? spec.getHullSpec().getCollisionRadius() : DEFAULT_RADIUS;
    }

    /** Turns the flight toward the guidance target's current place. */
    @Override
    protected void steer(float amount) {
        CombatEntityAPI target = aimedAt;
        if (target == null || !engine.isEntityInPlay(target)) return;
        facing = Geometry.angle(location, target.getLocation());
        org.lwjgl.util.vector.Vector2f direction = Geometry.unit(facing);
        velocity.set(direction.x * speed, direction.y * speed);
    }

    @Override
    public boolean isFlare() {
        return false;
    }

    @Override
    public boolean isDecoyFlare() {
        return false;
    }

    @Override
    public Object getMissileAI() {
        return guidance;
    }

    /** The missile's guidance: the target it homes on. */
    private final class Guidance implements GuidedMissileAI {
        @Override
        public CombatEntityAPI getTarget() {
            return aimedAt;
        }

        @Override
        public void setTarget(CombatEntityAPI target) {
            aimedAt = target;
        }
    }
}
