/*
 * Stand-in for the game's weapon in combat (the game cannot be had here): a weapon spec mounted in
 * a slot of a ship, with its ammo (regenerating at the spec's ammo per second in reload-size
 * steps), cooldown and damage. Firing is done by the combat stand-in (`standin.combat`); here the
 * weapon keeps its state and advances its cooldown and ammo.
 */
package standin;

import com.fs.starfarer.api.combat.AmmoTrackerAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

public class Weapon implements WeaponAPI {
    private final WeaponSpecAPI spec;
    private final ShipAPI ship;
    private final WeaponSlotAPI slot;
    private final MutableStat damageModifier = new MutableStat(1f);
    private int ammo;
    private float ammoProgress;
    private float cooldownRemaining;
    private boolean firing;
    private boolean forceDisabled;
    private boolean forceFire;
    private boolean forceNoFire;
    private boolean pd;

    public Weapon(WeaponSpecAPI spec, ShipAPI ship, WeaponSlotAPI slot) {
        this.spec = spec;
        this.ship = ship;
        this.slot = slot;
        this.ammo = spec.getMaxAmmo();
        this.pd = spec.getAIHints().contains(AIHints.PD) || spec.getAIHints().contains(AIHints.PD_ONLY);
    }

    /** One frame: cooldown runs down, ammo regenerates. */
    public void advance(float amount) {
        cooldownRemaining = Math.max(0f, cooldownRemaining - amount);
        if (usesAmmo() && ammo < getMaxAmmo() && getAmmoPerSecond() > 0f) {
            ammoProgress += getAmmoPerSecond() * amount;
            float step = Math.max(1f, spec.getReloadSize());
            while (ammoProgress >= step && ammo < getMaxAmmo()) {
                ammoProgress -= step;
                ammo = Math.min(getMaxAmmo(), ammo + (int) step);
            }
        }
        firing = false;
        forceFire = false;
        forceNoFire = false;
    }

    /** Starts a shot or burst: uses ammo and starts the cooldown; false when it cannot fire now. */
    public boolean fire() {
        if (forceDisabled || forceNoFire || cooldownRemaining > 0f || (usesAmmo() && ammo <= 0)) return false;
        if (usesAmmo()) ammo--;
        cooldownRemaining = getCooldown();
        firing = true;
        return true;
    }

    public boolean isPD() {
        return pd;
    }

    public boolean isForceFire() {
        return forceFire;
    }

    @Override public String getId() { return spec.getWeaponId(); }
    @Override public WeaponSpecAPI getSpec() { return spec; }
    @Override public ShipAPI getShip() { return ship; }
    @Override public WeaponSlotAPI getSlot() { return slot; }
    @Override public WeaponType getType() { return spec.getType(); }
    @Override public WeaponSize getSize() { return spec.getSize(); }
    @Override public boolean isBeam() { return spec.isBeam(); }
    @Override public boolean isFiring() { return firing; }

    @Override
    public DamageAPI getDamage() {
        return new DamageAPI() {
            @Override public float getBaseDamage() { return spec.getDerivedStats().getDamagePerShot(); }
            @Override public float getDamage() { return getBaseDamage() * damageModifier.getModifiedValue(); }
            @Override public MutableStat getModifier() { return damageModifier; }
        };
    }

    @Override public float getRange() { return spec.getMaxRange(); }

    @Override
    public float getFluxCostToFire() {
        WeaponAPI.DerivedWeaponStatsAPI stats = spec.getDerivedStats();
        return stats.getFluxPerSecond() * getCooldown() / Math.max(1, spec.getBurstSize());
    }

    /**
     * This stub always returns 0, whatever the spec says. The game returns the speed of the
     * weapon's projectiles.
     */
    @Override public float getProjectileSpeed() { return 0f; }
    @Override public float getMaxHealth() { return 100f * (spec.getSize().ordinal() + 1); }

    @Override
    public float getCooldown() {
        WeaponAPI.DerivedWeaponStatsAPI stats = spec.getDerivedStats();
        return stats.getDps() <= 0f ? 0f : stats.getBurstDamage() / stats.getDps();
    }

    @Override public float getCooldownRemaining() { return cooldownRemaining; }
    @Override public boolean usesAmmo() { return spec.usesAmmo(); }
    @Override public int getAmmo() { return ammo; }
    @Override public void setAmmo(int ammo) { this.ammo = ammo; }
    @Override public int getMaxAmmo() { return spec.getMaxAmmo(); }
    @Override public float getAmmoPerSecond() { return spec.getAmmoPerSecond(); }

    @Override
    public AmmoTrackerAPI getAmmoTracker() {
        return spec::getReloadSize;
    }

    /**
     * This stub always returns null, even for a spec that has an effect plugin.
     */
    @Override public Object getEffectPlugin() { return null; }
    @Override public void setForceDisabled(boolean forceDisabled) { this.forceDisabled = forceDisabled; }
    @Override public void setForceFireOneFrame(boolean forceFire) { this.forceFire = forceFire; }
    @Override public void setForceNoFireOneFrame(boolean forceNoFire) { this.forceNoFire = forceNoFire; }
    @Override public void setPD(boolean pd) { this.pd = pd; }

    @Override
    public String toString() {
        return spec.getWeaponId() + "@" + slot.getId();
    }
}
