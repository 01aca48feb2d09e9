/*
 * Stand-in for the game's projectile (DamagingProjectileAPI; the game cannot be had here). A shot
 * flies in a straight line from its ship at the weapon's projectile speed, toward where its target
 * was when it was fired; it hits that target when its path over a frame crosses the target's
 * collision circle, and is gone (a miss) once it has flown the weapon's range. A shot of a weapon
 * with no projectile speed hits at once. A hit applies the shot's damage through the engine's
 * damage rules, with the projectile as the source.
 */
package standin.combat;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.loading.ProjectileSpecAPI;
import com.fs.starfarer.combat.CombatEngine;
import org.lwjgl.util.vector.Vector2f;

public class CombatProjectile extends CombatEntity implements com.fs.starfarer.api.combat.DamagingProjectileAPI {

    protected final CombatEngine engine;
    protected final CombatWeapon weapon;
    protected CombatEntityAPI aimedAt;
    protected final float damage;
    protected final float emp;
    protected final float speed;
    protected float lifetime;
    private final Vector2f spawnLocation;
    private float elapsed;
    private boolean didDamage;
    private CombatEntityAPI damageTarget;

    CombatProjectile(CombatEngine engine, CombatWeapon weapon, CombatEntityAPI target, float aim, float damage, float emp) {
        this(engine, weapon, target, aim, damage, emp, weapon.getProjectileSpeed(), 1f, 2f);
    }

    protected CombatProjectile(CombatEngine engine, CombatWeapon weapon, CombatEntityAPI target, float aim, float damage,
            float emp, float speed, float hitpoints, float radius) {
        super(weapon.getShip().getLocation(), aim, radius, CollisionClass.NONE, hitpoints, weapon.getShip().getOwner());
        this.engine = engine;
        this.weapon = weapon;
        this.aimedAt = target;
        this.damage = damage;
        this.emp = emp;
        this.speed = speed;
        this.spawnLocation = new Vector2f(location);
        Vector2f direction = Geometry.unit(aim);
        velocity.set(direction.x * speed, direction.y * speed);
        float reach = weapon.getRange() + (target == null ? 0f : target.getCollisionRadius());
        this.lifetime = speed > 0f ? reach / speed : 0f;
    }

    /** Whether the shot hits on the frame it is fired (no flight). */
    public boolean instant() {
        return speed <= 0f;
    }

    /**
     * One frame of flight; returns false once the shot is spent (hit or out of range), when the
     * engine takes it out of play.
     */
    public boolean advance(float amount) {
        elapsed += amount;
        Vector2f from = new Vector2f(location);
        steer(amount);
        move(amount);
        CombatEntityAPI target = aimedAt;
        if (target != null && engine.isEntityInPlay(target) && alive(target)
                && crosses(from, location, target.getLocation(), target.getCollisionRadius())) {
            hit(target);
            return false;
        }
        return elapsed < lifetime && hitpoints > 0f;
    }

    /** The entity the shot was aimed at (a missile's: its guidance target). */
    public CombatEntityAPI getAimedAt() {
        return aimedAt;
    }

    /** A shot flies straight; a missile turns toward its target here. */
    protected void steer(float amount) {
    }

    private static boolean alive(CombatEntityAPI target) {
        return target instanceof ShipAPI ? ((ShipAPI) target).isAlive() : target.getHitpoints() > 0f;
    }

    /** Whether the segment from a to b passes within radius of the center. */
    static boolean crosses(Vector2f a, Vector2f b, Vector2f center, float radius) {
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        float lengthSquared = dx * dx + dy * dy;
        float t = lengthSquared == 0f ? 0f : ((center.x - a.x) * dx + (center.y - a.y) * dy) / lengthSquared;
        t = Math.max(0f, Math.min(1f, t));
        float px = a.x + t * dx - center.x;
        float py = a.y + t * dy - center.y;
        return px * px + py * py <= radius * radius;
    }

    /** Applies the shot's damage to the target, at the edge of the target facing the shot. */
    public void hit(CombatEntityAPI target) {
        Vector2f point = Geometry.edgeToward(target, spawnLocation);
        location.set(point);
        didDamage = true;
        damageTarget = target;
        engine.applyDamage(this, target, damage, weapon.getSpec().getDamageType(), emp, damage, false, point,
                weapon.combatShip());
    }

    @Override
    public ShipAPI getSource() {
        return weapon.getShip();
    }

    @Override
    public WeaponAPI getWeapon() {
        return weapon;
    }

    @Override
    public Vector2f getSpawnLocation() {
        return spawnLocation;
    }

    @Override
    public float getElapsed() {
        return elapsed;
    }

    /** The stand-in's projectile specs carry no id of their own: a shot is known by its weapon's id. */
    @Override
    public String getProjectileSpecId() {
        return weapon.getId();
    }

    @Override
    public ProjectileSpecAPI getSpec() {
        Object spec = weapon.getSpec().getProjectileSpec();
        return spec instanceof ProjectileSpecAPI ? (ProjectileSpecAPI) spec : null;
    }

    @Override
    public boolean isFromMissile() {
        return false;
    }

    @Override
    public boolean didDamage() {
        return didDamage;
    }

    @Override
    public CombatEntityAPI getDamageTarget() {
        return damageTarget;
    }

    /** Hits are single-target: no shot is an explosion. */
    @Override
    public DamagingExplosionSpec getExplosionSpecIfExplosion() {
        return null;
    }
}
