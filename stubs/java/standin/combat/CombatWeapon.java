/*
 * Stand-in for the game's weapon on a ship in combat (WeaponAPI; the game cannot be had here). All
 * numbers come from the weapon's spec and the ship's stats: the damage per shot and DPS of the spec's
 * derived stats give the refire time (damage per shot / DPS, shortened by the ship's rate-of-fire
 * multiplier for the weapon's type), the range is the spec's range with the ship's range bonus, the
 * damage the spec's with the ship's damage bonus. Each frame a weapon fires when its group's autofire
 * has a target in range (the group autofires, or the ship's AI flies it) or a script forces it, and
 * it is off cooldown, has ammo and the ship can fire: a beam deals its DPS for the frame, any other
 * weapon launches a projectile or missile that hits the target it was aimed at. Ammo regenerates at
 * the spec's rate, in reloads of its reload size.
 */
package standin.combat;

import com.fs.starfarer.api.combat.AmmoTrackerAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.MissileSpecAPI;
import com.fs.starfarer.api.loading.ProjectileSpecAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.combat.CombatEngine;
import org.lwjgl.util.vector.Vector2f;

public class CombatWeapon implements WeaponAPI {

    /** Weapon health by mount size before the ship's weapon health bonus (invented numbers). */
    public static final float SMALL_HEALTH = 100f;
    public static final float MEDIUM_HEALTH = 200f;
    public static final float LARGE_HEALTH = 400f;

    private final CombatShip ship;
    /** Not final: the refit screen's weapon preview binds a fake weapon to a cloned slot. */
    private WeaponSlotAPI slot;
    private final WeaponSpecAPI spec;
    private float cooldownRemaining;
    private int ammo;
    private float ammoRegen;
    private boolean firing;
    private boolean forceDisabled;
    private boolean forceFire;
    private boolean forceNoFire;
    private boolean pd;
    private CombatBeam beam;
    private final AmmoTrackerAPI ammoTracker;

    public CombatWeapon(CombatShip ship, WeaponSlotAPI slot, WeaponSpecAPI spec) {
        this.ship = ship;
        this.slot = slot;
        this.spec = spec;
        this.ammo = spec.usesAmmo() ? spec.getMaxAmmo() : 0;
        this.ammoTracker = spec::getReloadSize;
    }

    private DerivedWeaponStatsAPI derived() {
        return spec.getDerivedStats();
    }

    private float damagePerShot() {
        return derived() == null ? 0f : derived().getDamagePerShot();
    }

    private float dps() {
        return derived() == null ? 0f : derived().getDps();
    }

    private MutableShipStatsAPI stats() {
        return ship.getMutableStats();
    }

    /** The ship's damage bonus for this weapon: the beam bonus for beams, else by weapon type. */
    private StatBonus damageBonus() {
        if (isBeam()) return stats().getBeamWeaponDamageMult();
        switch (getType()) {
            case BALLISTIC:
                return stats().getBallisticWeaponDamageMult();
            case ENERGY:
                return stats().getEnergyWeaponDamageMult();
            case MISSILE:
                return stats().getMissileWeaponDamageMult();
            default:
                return null;
        }
    }

    private StatBonus rangeBonus() {
        switch (getType()) {
            case BALLISTIC:
                return stats().getBallisticWeaponRangeBonus();
            case ENERGY:
                return stats().getEnergyWeaponRangeBonus();
            case MISSILE:
                return stats().getMissileWeaponRangeBonus();
            default:
                return null;
        }
    }

    private MutableStat rofMult() {
        switch (getType()) {
            case BALLISTIC:
                return stats().getBallisticRoFMult();
            case ENERGY:
                return stats().getEnergyRoFMult();
            case MISSILE:
                return stats().getMissileRoFMult();
            default:
                return null;
        }
    }

    private MutableStat ammoRegenMult() {
        switch (getType()) {
            case BALLISTIC:
                return stats().getBallisticAmmoRegenMult();
            case ENERGY:
                return stats().getEnergyAmmoRegenMult();
            case MISSILE:
                return stats().getMissileAmmoRegenMult();
            default:
                return null;
        }
    }

    /** The value after the ship's damage bonus for this weapon. */
    float withDamageBonus(float value) {
        StatBonus bonus = damageBonus();
        return bonus == null ? value : bonus.computeEffective(value);
    }

    boolean isPointDefense() {
        return pd || spec.getAIHints() != null && (spec.getAIHints().contains(AIHints.PD)
                || spec.getAIHints().contains(AIHints.PD_ONLY) || spec.getAIHints().contains(AIHints.PD_ALSO));
    }

    boolean isPointDefenseOnly() {
        return spec.getAIHints() != null && spec.getAIHints().contains(AIHints.PD_ONLY);
    }

    boolean isForceDisabled() {
        return forceDisabled;
    }

    /** Whether the entity is within range and inside the mount's arc. */
    boolean canReach(CombatEntityAPI target) {
        Vector2f from = ship.getLocation();
        float distance = Geometry.distance(from, target.getLocation());
        if (distance - target.getCollisionRadius() > getRange()) return false;
        if (slot == null || slot.getArc() >= 360f) return true;
        float mount = ship.getFacing() + slot.getAngle();
        float spread = distance > target.getCollisionRadius()
                ? (float) Math.toDegrees(Math.asin(target.getCollisionRadius() / distance)) : 180f;
        return Geometry.difference(mount, Geometry.angle(from, target.getLocation())) <= slot.getArc() / 2f + spread;
    }

    /** One frame: cooldown and ammo, then firing when the group or a script wants it. */
    void advance(float amount) {
        firing = false;
        cooldownRemaining = Math.max(0f, cooldownRemaining - amount);
        regenerateAmmo(amount);
        CombatWeaponGroup group = (CombatWeaponGroup) ship.getWeaponGroupFor(this);
        CombatWeaponGroup.Autofire ai = group == null ? null : group.autofire(this);
        CombatEntityAPI target = null;
        boolean wants = false;
        if (forceFire) {
            wants = true;
            target = ai != null ? ai.target() : null;
            if (target == null) target = ship.getShipTarget();
        } else if (group != null && (group.isAutofiring() || aiControlled())
                && !ship.isBlocked(com.fs.starfarer.api.combat.ShipCommand.FIRE) && ai.shouldFire()) {
            wants = true;
            target = ai.target();
        }
        if (forceNoFire || forceDisabled || !ship.canFire() || ship.engine() == null) wants = false;
        forceFire = false;
        forceNoFire = false;
        if (isBeam()) beam(wants, target, amount);
        else if (wants) shoot(target);
    }

    /** A ship its AI flies (not the player's) fires every group, not only the autofiring ones. */
    private boolean aiControlled() {
        return ship.getShipAI() != null && ship.engine() != null && ship.engine().getPlayerShip() != ship;
    }

        private void regenerateAmmo(float amount) {
        if (!usesAmmo() || ammo >= getMaxAmmo() || getAmmoPerSecond() <= 0f) return;
        ammoRegen += getAmmoPerSecond() * amount;
        float reload = spec.getReloadSize() > 0f ? spec.getReloadSize() : 1f;
        while (ammoRegen >= reload && ammo < getMaxAmmo()) {
            ammoRegen -= reload;
            ammo = Math.min(getMaxAmmo(), ammo + Math.round(reload));
        }
        if (ammo >= getMaxAmmo()) ammoRegen = 0f;
    }

    /** A beam is on while it wants to fire at a target it reaches; it deals its DPS for the frame. */
    private void beam(boolean wants, CombatEntityAPI target, float amount) {
        CombatEngine engine = ship.engine();
        boolean on = wants && target != null && dps() > 0f && canReach(target)
                && ship.flux().room() >= fluxPerSecond() * amount;
        if (!on) {
            stop();
            return;
        }
        if (beam == null) {
            beam = new CombatBeam(this);
            engine.addBeam(beam);
        }
        firing = true;
        ship.flux().add(fluxPerSecond() * amount, true);
        Vector2f point = Geometry.edgeToward(target, ship.getLocation());
        beam.aim(point);
        float emp = derived() == null ? 0f : derived().getEmpPerSecond() * amount;
        engine.applyDamage(beam, target, withDamageBonus(dps() * amount), spec.getDamageType(), emp,
                withDamageBonus(dps()), true, point, ship);
    }

    /** Ends a beam (if one is on). */
    public void stop() {
        if (beam != null) {
            beam.end();
            beam = null;
        }
    }

    private float fluxPerSecond() {
        return derived() == null ? 0f : derived().getFluxPerSecond();
    }

    /** Fires one shot: off cooldown, with ammo and flux room; it flies at the target it was aimed at. */
    private void shoot(CombatEntityAPI target) {
        if (cooldownRemaining > 0f || damagePerShot() <= 0f || dps() <= 0f) return;
        if (usesAmmo() && ammo <= 0) return;
        if (ship.flux().room() < getFluxCostToFire()) return;
        CombatEngine engine = ship.engine();
        cooldownRemaining = getCooldown();
        if (usesAmmo()) ammo--;
        firing = true;
        ship.flux().add(getFluxCostToFire(), true);
        float aim = target != null ? Geometry.angle(ship.getLocation(), target.getLocation())
                : ship.getFacing() + (slot == null ? 0f : slot.getAngle());
        float emp = derived() == null ? 0f : derived().getEmpPerShot();
        CombatProjectile shot;
        if (getType() == WeaponType.MISSILE || spec.getProjectileSpec() instanceof MissileSpecAPI) {
            shot = new CombatMissile(engine, this, target, aim, withDamageBonus(damagePerShot()), emp);
        } else {
            shot = new CombatProjectile(engine, this, target, aim, withDamageBonus(damagePerShot()), emp);
        }
        engine.launch(shot);
    }

    CombatShip combatShip() {
        return ship;
    }

    // ---- WeaponAPI ----

    @Override
    public String getId() {
        return spec.getWeaponId();
    }

    @Override
    public WeaponSpecAPI getSpec() {
        return spec;
    }

    @Override
    public ShipAPI getShip() {
        return ship;
    }

    @Override
    public WeaponSlotAPI getSlot() {
        return slot;
    }

    @Override
    public WeaponType getType() {
        return spec.getType();
    }

    @Override
    public WeaponSize getSize() {
        return spec.getSize();
    }

    @Override
    public boolean isBeam() {
        return spec.isBeam();
    }

    @Override
    public boolean isFiring() {
        return firing;
    }

    /** One shot's damage (a beam's: one second's) after the ship's damage bonus. */
    @Override
    public DamageAPI getDamage() {
        return new CombatDamage(withDamageBonus(isBeam() ? dps() : damagePerShot()), spec.getDamageType());
    }

    @Override
    public float getRange() {
        StatBonus bonus = rangeBonus();
        return bonus == null ? spec.getMaxRange() : bonus.computeEffective(spec.getMaxRange());
    }

    /** Flux per shot: the spec's flux per damage times its damage per shot. */
    @Override
    public float getFluxCostToFire() {
        return derived() == null ? 0f : derived().getFluxPerDam() * damagePerShot();
    }

    /** The projectile's speed, a missile's top speed; 0 for beams and hits without a flight. */
    @Override
    public float getProjectileSpeed() {
        Object projectile = spec.getProjectileSpec();
        if (projectile instanceof ProjectileSpecAPI) return ((ProjectileSpecAPI) projectile).getMoveSpeed(stats(), ship);
        if (projectile instanceof MissileSpecAPI) {
            MissileSpecAPI missile = (MissileSpecAPI) projectile;
            if (missile.getHullSpec() != null && missile.getHullSpec().getEngineSpec() != null
                    && missile.getHullSpec().getEngineSpec().getMaxSpeed() > 0f) {
                return missile.getHullSpec().getEngineSpec().getMaxSpeed();
            }
            return missile.getLaunchSpeed();
        }
        return 0f;
    }

    @Override
    public float getMaxHealth() {
        float base = getSize() == WeaponSize.LARGE ? LARGE_HEALTH : getSize() == WeaponSize.MEDIUM ? MEDIUM_HEALTH : SMALL_HEALTH;
        return stats().getWeaponHealthBonus().computeEffective(base);
    }

    /** The refire time: damage per shot / DPS, divided by the ship's rate-of-fire multiplier. */
    @Override
    public float getCooldown() {
        if (isBeam() || dps() <= 0f) return 0f;
        MutableStat rof = rofMult();
        float mult = rof == null ? 1f : rof.getModifiedValue();
        return damagePerShot() / dps() / (mult > 0f ? mult : 1f);
    }

    @Override
    public float getCooldownRemaining() {
        return cooldownRemaining;
    }

    @Override
    public boolean usesAmmo() {
        return spec.usesAmmo();
    }

    @Override
    public int getAmmo() {
        return ammo;
    }

    @Override
    public void setAmmo(int ammo) {
        this.ammo = ammo;
    }

    @Override
    public int getMaxAmmo() {
        return spec.getMaxAmmo();
    }

    @Override
    public float getAmmoPerSecond() {
        MutableStat mult = ammoRegenMult();
        return spec.getAmmoPerSecond() * (mult == null ? 1f : mult.getModifiedValue());
    }

    @Override
    public AmmoTrackerAPI getAmmoTracker() {
        return ammoTracker;
    }

    /** The stand-in's weapons carry no effect plugins. */
    @Override
    public Object getEffectPlugin() {
        return null;
    }

    @Override
    public void setForceDisabled(boolean forceDisabled) {
        this.forceDisabled = forceDisabled;
        if (forceDisabled) stop();
    }

    @Override
    public void setForceFireOneFrame(boolean forceFire) {
        this.forceFire = forceFire;
    }

    @Override
    public void setForceNoFireOneFrame(boolean forceNoFire) {
        this.forceNoFire = forceNoFire;
    }

    @Override
    public void setPD(boolean pd) {
        this.pd = pd;
    }

    /** Missiles that the weapon may shoot at (point defence). */
    static boolean isThreat(MissileAPI missile, ShipAPI ship) {
        return missile.getOwner() != ship.getOwner() && missile.getHitpoints() > 0f;
    }
}
