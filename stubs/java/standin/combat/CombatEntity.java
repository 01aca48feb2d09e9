/*
 * Stand-in for the game's combat entities (ships, projectiles, missiles: the CombatEntityAPI part of
 * them; the game cannot be had here). An entity has a place, a velocity, a facing and a spin that
 * the engine moves it by each frame, a collision radius, hit points and a side.
 */
package standin.combat;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import org.lwjgl.util.vector.Vector2f;

import java.util.HashMap;
import java.util.Map;

public abstract class CombatEntity implements CombatEntityAPI {

    protected final Vector2f location = new Vector2f();
    protected final Vector2f velocity = new Vector2f();
    protected float facing;
    protected float angularVelocity;
    protected float collisionRadius;
    protected CollisionClass collisionClass;
    protected float hitpoints;
    protected float maxHitpoints;
    protected int owner;
    private final Map<String, Object> customData = new HashMap<>();

    protected CombatEntity(Vector2f at, float facing, float collisionRadius, CollisionClass collisionClass,
            float hitpoints, int owner) {
        if (at != null) location.set(at);
        this.facing = facing;
        this.collisionRadius = collisionRadius;
        this.collisionClass = collisionClass;
        this.hitpoints = hitpoints;
        this.maxHitpoints = hitpoints;
        this.owner = owner;
    }

    /** Moves the entity by its velocity and spin over the frame. */
    protected void move(float amount) {
        location.x += velocity.x * amount;
        location.y += velocity.y * amount;
        facing = Geometry.normalize(facing + angularVelocity * amount);
    }

    @Override
    public Vector2f getLocation() {
        return location;
    }

    @Override
    public Vector2f getVelocity() {
        return velocity;
    }

    @Override
    public float getFacing() {
        return facing;
    }

    @Override
    public void setFacing(float facing) {
        this.facing = facing;
    }

    @Override
    public float getAngularVelocity() {
        return angularVelocity;
    }

    @Override
    public void setAngularVelocity(float angularVelocity) {
        this.angularVelocity = angularVelocity;
    }

    @Override
    public float getCollisionRadius() {
        return collisionRadius;
    }

    @Override
    public CollisionClass getCollisionClass() {
        return collisionClass;
    }

    @Override
    public void setCollisionClass(CollisionClass collisionClass) {
        this.collisionClass = collisionClass;
    }

    @Override
    public float getHitpoints() {
        return hitpoints;
    }

    @Override
    public void setHitpoints(float hitpoints) {
        this.hitpoints = hitpoints;
    }

    @Override
    public float getMaxHitpoints() {
        return maxHitpoints;
    }

    @Override
    public int getOwner() {
        return owner;
    }

    @Override
    public Map<String, Object> getCustomData() {
        return customData;
    }
}
