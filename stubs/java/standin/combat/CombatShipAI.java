/*
 * Stand-in for the game's default ship AI (ShipAIPlugin; the game cannot be had here), a plain rule
 * without physics. Each frame it keeps a target (the nearest enemy when it has none), raises the
 * shield while enemy shots, missiles or beams are coming at the ship, and moves the ship at its top
 * speed: toward the waypoint of an assignment its side's task manager gave it, else toward its
 * target until the target is within its weapons' reach (a fighter flies at its carrier's forced
 * target, and back to its carrier when recalled). It turns at the ship's turn rate.
 */
package standin.combat;

import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CombatFleetManagerAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.combat.CombatEngine;
import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.List;

public class CombatShipAI implements ShipAIPlugin {

    /** Share of the weapons' reach at which the ship stops closing in. */
    public static final float ENGAGE_FRACTION = 0.8f;

    private final CombatShip ship;
    private final ShipAIConfig config = new ShipAIConfig();

    public CombatShipAI(CombatShip ship) {
        this.ship = ship;
        config.backingOffWhileNotVentingAllowed = true;
    }

    void advance(float amount) {
        CombatEngine engine = ship.engine();
        if (engine == null) return;
        evaluate();
        Vector2f destination = destination(engine);
        if (destination == null || ship.isBlocked(ShipCommand.ACCELERATE)) {
            ship.getVelocity().set(0f, 0f);
        } else {
            float speed = ship.getMutableStats().getMaxSpeed().getModifiedValue();
            float distance = Geometry.distance(ship.getLocation(), destination);
            if (distance <= Math.max(1f, speed * amount)) {
                ship.getVelocity().set(0f, 0f);
            } else {
                Vector2f direction = Geometry.unit(Geometry.angle(ship.getLocation(), destination));
                ship.getVelocity().set(direction.x * speed, direction.y * speed);
            }
        }
        turn(amount, destination);
        shield(engine);
    }

    /** Keeps a live enemy target: the present one, else the nearest. */
    private void evaluate() {
        ShipAPI target = ship.getShipTarget();
        if (target != null && target.isAlive() && ship.engine().isEntityInPlay(target)) return;
        ShipAPI nearest = null;
        float best = Float.MAX_VALUE;
        for (ShipAPI other : ship.engine().getShips()) {
            if (other.getOwner() == ship.getOwner() || !other.isTargetable() || other.isFighter()) continue;
            float distance = Geometry.distance(ship.getLocation(), other.getLocation());
            if (distance < best) {
                best = distance;
                nearest = other;
            }
        }
        ship.setShipTarget(nearest);
    }

    /** Where the ship heads this frame, or null to stay. */
    private Vector2f destination(CombatEngine engine) {
        if (ship.isFighter() && ship.getWing() instanceof CombatWing) {
            return ((CombatWing) ship.getWing()).destination(ship);
        }
        CombatFleetManagerAPI.AssignmentInfo assignment = engine.getFleetManager(ship.getOwner())
                .getTaskManager(false).getAssignmentFor(ship);
        if (assignment != null && assignment.getTarget() instanceof CombatTaskManager.Waypoint) {
            return ((CombatTaskManager.Waypoint) assignment.getTarget()).getLocation();
        }
        ShipAPI target = ship.getShipTarget();
        if (target == null) return null;
        float reach = ship.maxWeaponRange() * ENGAGE_FRACTION + target.getCollisionRadius();
        return Geometry.distance(ship.getLocation(), target.getLocation()) > reach ? target.getLocation() : null;
    }

    /** Turns toward the target (else the way it goes) at the ship's turn rate. */
    private void turn(float amount, Vector2f destination) {
        Vector2f toward = ship.getShipTarget() != null ? ship.getShipTarget().getLocation() : destination;
        if (toward == null || ship.isBlocked(ShipCommand.TURN_LEFT) || ship.isBlocked(ShipCommand.TURN_RIGHT)) return;
        float wanted = Geometry.angle(ship.getLocation(), toward);
        float step = ship.getMutableStats().getMaxTurnRate().getModifiedValue() * amount;
        float diff = Geometry.normalize(wanted - ship.getFacing());
        if (diff > 180f) diff -= 360f;
        float change = Math.abs(diff) <= step ? diff : Math.signum(diff) * step;
        ship.setFacing(Geometry.normalize(ship.getFacing() + change));
    }

    /** Shield up while something of the enemy's is coming at the ship. */
    private void shield(CombatEngine engine) {
        if (ship.getShield() == null || ship.isBlocked(ShipCommand.TOGGLE_SHIELD_OR_PHASE_CLOAK)) return;
        boolean threatened = false;
        List<DamagingProjectileAPI> incoming = new ArrayList<>(engine.getProjectiles());
        incoming.addAll(engine.getMissiles());
        for (DamagingProjectileAPI projectile : incoming) {
            if (projectile.getOwner() != ship.getOwner() && projectile instanceof CombatProjectile
                    && ((CombatProjectile) projectile).aimedAt == ship) {
                threatened = true;
            }
        }
        for (BeamAPI beam : engine.getBeams()) {
            if (beam.getSource().getOwner() != ship.getOwner() && beam.getBrightness() > 0f
                    && Geometry.distance(beam.getTo(), ship.getLocation()) <= ship.getCollisionRadius() + 1f) {
                threatened = true;
            }
        }
        if (threatened) ship.getShield().toggleOn();
        else ship.getShield().toggleOff();
    }

    @Override
    public ShipAIConfig getConfig() {
        return config;
    }

    @Override
    public ShipwideAIFlags getAIFlags() {
        return ship.getAIFlags();
    }

    /** Re-evaluates the target at once instead of on the next frame. */
    @Override
    public void forceCircumstanceEvaluation() {
        if (ship.engine() != null) evaluate();
    }
}
