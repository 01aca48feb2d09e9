/*
 * Stand-in for the game's ship (the game cannot be had here): a ship made from a fleet member's
 * variant (or a bare variant), with its hull's hitpoints, flux and armor, one weapon per fitted
 * slot, one launch bay per fighter bay, its stats, listeners, custom data and AI flags. Movement,
 * shields, systems and fighters in flight belong to the combat stand-in (`standin.combat`): a ship
 * here has no shield or system (null, as the game gives for a hull without them) and no wings out.
 */
package standin;

import com.fs.starfarer.api.combat.ArmorGridAPI;
import com.fs.starfarer.api.combat.AutofireAIPlugin;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.FighterLaunchBayAPI;
import com.fs.starfarer.api.combat.FighterWingAPI;
import com.fs.starfarer.api.combat.FluxTrackerAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShieldAPI;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.WeaponGroupAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Ship implements ShipAPI {
    private final String id = UUID.randomUUID().toString();
    private final ShipVariantAPI variant;
    private final MutableShipStatsAPI stats;
    private final List<WeaponAPI> weapons = new ArrayList<>();
    private final List<FighterLaunchBayAPI> bays = new ArrayList<>();
    private final List<Object> listeners = new ArrayList<>();
    private final Map<String, Object> customData = new HashMap<>();
    private final EnumSet<ShipCommand> blocked = EnumSet.noneOf(ShipCommand.class);
    private final ShipwideAIFlags aiFlags = new ShipwideAIFlags();
    private final Vector2f location = new Vector2f();
    private final Vector2f velocity = new Vector2f();
    private final Flux flux = new Flux();
    private final Armor armor;
    private FleetMemberAPI member;
    private ShipAPI parentStation;
    private WeaponSlotAPI stationSlot;
    private ShipAPI shipTarget;
    private ShipAIPlugin ai;
    private CollisionClass collisionClass = CollisionClass.NONE;
    private float facing;
    private float angularVelocity;
    private float hitpoints;
    private float maxHitpoints;
    private float cr;
    private float crAtDeployment;
    private float timeDeployed;
    private int owner;
    private boolean phased;
    private boolean alive = true;
    private boolean pullBackFighters;
    private ShipAPI forceCarrierTarget;
    private float forceCarrierTargetTime;
    private boolean doNotRender;
    private float explosionScale = 1f;
    private boolean noDamagedExplosions;

    public Ship(FleetMemberAPI member, ShipVariantAPI variant, int owner) {
        this.member = member;
        this.variant = variant;
        this.owner = owner;
        ShipHullSpecAPI hull = variant.getHullSpec();
        this.stats = member != null ? member.getStats() : new standin.combat.ShipStats(variant);
        this.maxHitpoints = hull.getHitpoints();
        this.hitpoints = maxHitpoints;
        this.cr = member != null ? member.getRepairTracker().getCR() : 0.7f;
        this.crAtDeployment = cr;
        this.armor = new Armor(hull.getArmorRating());
        for (String slotId : variant.getFittedWeaponSlots()) {
            weapons.add(new Weapon(variant.getWeaponSpec(slotId), this, variant.getSlot(slotId)));
        }
        int bayCount = hull instanceof HullSpec ? ((HullSpec) hull).getFighterBays() : 0;
        for (int i = 0; i < bayCount; i++) bays.add(new Bay());
    }

    /** The ship's flux: current and hard flux against the capacity of its stats. */
    private class Flux implements FluxTrackerAPI {
        private float curr;
        private float hard;
        private float overloaded;
        private boolean venting;

        @Override public float getCurrFlux() { return curr; }
        @Override public void setCurrFlux(float flux) { curr = Math.max(0f, Math.min(getMaxFlux(), flux)); hard = Math.min(hard, curr); }
        @Override public float getMaxFlux() { return stats.getFluxCapacity().getModifiedValue(); }
        @Override public void setHardFlux(float flux) { hard = Math.max(0f, Math.min(curr, flux)); }
        @Override public boolean isOverloaded() { return overloaded > 0f; }
        @Override public boolean isVenting() { return venting; }
        @Override public void stopOverload() { overloaded = 0f; }
        @Override public void stopVenting() { venting = false; }
    }

    /** The armor grid: cells of the hull's armor rating, a 15th of it each as the game splits it. */
    private static class Armor implements ArmorGridAPI {
        private final float rating;
        private final float[][] grid;

        Armor(float rating) {
            this.rating = rating;
            // This stub always makes a 5 by 5 grid. The game sizes the grid to the hull.
            this.grid = new float[5][5];
            for (float[] column : grid) java.util.Arrays.fill(column, rating / 15f);
        }

        @Override public float[][] getGrid() { return grid; }
        @Override public void setArmorValue(int cellX, int cellY, float value) { grid[cellX][cellY] = value; }
        @Override public float getMaxArmorInCell() { return rating / 15f; }
        @Override public float getArmorRating() { return rating; }
    }

    /** A fighter bay: replacement rate and extra deployments. */
    private static class Bay implements FighterLaunchBayAPI {
        private int fastReplacements;
        private int extraDeployments;
        private float rate = 1f;

        @Override public void setFastReplacements(int fastReplacements) { this.fastReplacements = fastReplacements; }
        @Override public void setExtraDeployments(int extraDeployments) { this.extraDeployments = extraDeployments; }
        @Override public void setCurrRate(float rate) { this.rate = rate; }
    }

    public void setParentStation(ShipAPI parentStation, WeaponSlotAPI stationSlot) {
        this.parentStation = parentStation;
        this.stationSlot = stationSlot;
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    // CombatEntityAPI
    @Override public Vector2f getLocation() { return location; }
    @Override public Vector2f getVelocity() { return velocity; }
    @Override public float getFacing() { return facing; }
    @Override public void setFacing(float facing) { this.facing = facing; }
    @Override public float getAngularVelocity() { return angularVelocity; }
    @Override public void setAngularVelocity(float angularVelocity) { this.angularVelocity = angularVelocity; }
    @Override public float getCollisionRadius() { return variant.getHullSpec().getCollisionRadius(); }
    @Override public CollisionClass getCollisionClass() { return collisionClass; }
    @Override public void setCollisionClass(CollisionClass collisionClass) { this.collisionClass = collisionClass; }
    @Override public float getHitpoints() { return hitpoints; }

    @Override
    public void setHitpoints(float hitpoints) {
        this.hitpoints = Math.min(maxHitpoints, hitpoints);
        if (this.hitpoints <= 0f) alive = false;
    }

    @Override public float getMaxHitpoints() { return maxHitpoints; }
    @Override public int getOwner() { return owner; }
    @Override public Map<String, Object> getCustomData() { return customData; }

    // ShipAPI
    @Override public String getId() { return id; }
    @Override public String getName() { return member != null ? member.getShipName() : variant.getHullSpec().getHullName(); }
    @Override public String getFleetMemberId() { return member != null ? member.getId() : null; }
    @Override public FleetMemberAPI getFleetMember() { return member; }
    @Override public void setFleetMember(FleetMemberAPI member) { this.member = member; }
    @Override public ShipHullSpecAPI getHullSpec() { return variant.getHullSpec(); }
    @Override public HullSize getHullSize() { return variant.getHullSpec().getHullSize(); }
    @Override public ShipVariantAPI getVariant() { return variant; }
    @Override public MutableShipStatsAPI getMutableStats() { return stats; }
    @Override public boolean isFighter() { return getHullSize() == HullSize.FIGHTER; }
    @Override public boolean isAlive() { return alive; }
    @Override public boolean isHulk() { return !alive; }
    @Override public boolean isPhased() { return phased; }
    @Override public void setPhased(boolean phased) { this.phased = phased; }
    @Override public boolean isTargetable() { return alive && !phased; }
    /**
     * This stub always returns false because no fighters fly here. In the game a landing fighter
     * gives true.
     */
    @Override public boolean isLanding() { return false; }

    @Override
    public void setMaxHitpoints(float maxHitpoints) {
        this.maxHitpoints = maxHitpoints;
        hitpoints = Math.min(hitpoints, maxHitpoints);
    }

    @Override public float getCurrentCR() { return cr; }
    @Override public void setCurrentCR(float cr) { this.cr = cr; }
    @Override public float getCRAtDeployment() { return crAtDeployment; }
    @Override public void setCRAtDeployment(float cr) { crAtDeployment = cr; }
    @Override public float getFullTimeDeployed() { return timeDeployed; }

    public void addTimeDeployed(float amount) {
        timeDeployed += amount;
    }

    @Override public ShipAPI getShipTarget() { return shipTarget; }
    @Override public void setShipTarget(ShipAPI target) { shipTarget = target; }
    @Override public ShieldAPI getShield() { return null; }

    @Override
    public void setShield(ShieldAPI.ShieldType type, float shieldUpkeep, float shieldEfficiency, float arc) {
        throw new UnsupportedOperationException("shields come with the combat stand-in");
    }

    @Override public ShipSystemAPI getSystem() { return null; }
    @Override public boolean useSystem() { return false; }
    @Override public FluxTrackerAPI getFluxTracker() { return flux; }
    @Override public ArmorGridAPI getArmorGrid() { return armor; }
    @Override public List<WeaponAPI> getAllWeapons() { return new ArrayList<>(weapons); }

    /**
     * This stub always returns null because it builds no weapon groups. The game returns the group
     * that holds the weapon.
     */
    @Override
    public WeaponGroupAPI getWeaponGroupFor(WeaponAPI weapon) {
        return null;
    }

    @Override public List<FighterWingAPI> getAllWings() { return new ArrayList<>(); }
    @Override public List<FighterLaunchBayAPI> getLaunchBaysCopy() { return new ArrayList<>(bays); }
    @Override public int getNumFighterBays() { return (int) stats.getNumFighterBays().getModifiedValue(); }
    @Override public void setPullBackFighters(boolean pullBackFighters) { this.pullBackFighters = pullBackFighters; }
    @Override public void setForceCarrierTarget(ShipAPI target) { forceCarrierTarget = target; }
    @Override public void setForceCarrierTargetTime(float time) { forceCarrierTargetTime = time; }
    @Override public FighterWingAPI getWing() { return null; }
    @Override public List<ShipAPI> getDeployedDrones() { return new ArrayList<>(); }
    @Override public ShipAPI getDroneSource() { return null; }
    @Override public ShipAPI getParentStation() { return parentStation; }
    @Override public WeaponSlotAPI getStationSlot() { return stationSlot; }
    @Override public ShipwideAIFlags getAIFlags() { return aiFlags; }
    @Override public ShipAIPlugin getShipAI() { return ai; }
    @Override public void setShipAI(ShipAIPlugin ai) { this.ai = ai; }
    @Override public void resetDefaultAI() { ai = null; }
    @Override public void blockCommandForOneFrame(ShipCommand command) { blocked.add(command); }

    public boolean isBlocked(ShipCommand command) {
        return blocked.contains(command);
    }

    /** Ends a frame: the one-frame command blocks lapse. */
    public void endFrame() {
        blocked.clear();
    }

    /**
     * This stub does nothing here. The game turns off the ship's travel drive.
     */
    @Override public void turnOffTravelDrive() { }
    @Override public void setDoNotRender(boolean doNotRender) { this.doNotRender = doNotRender; }
    @Override public void setExplosionScale(float explosionScale) { this.explosionScale = explosionScale; }
    @Override public void setNoDamagedExplosions(boolean noDamagedExplosions) { this.noDamagedExplosions = noDamagedExplosions; }
    @Override public void addListener(Object listener) { listeners.add(listener); }

    @Override
    public <T> List<T> getListeners(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object listener : listeners) if (type.isInstance(listener)) found.add(type.cast(listener));
        return found;
    }

    @Override
    public String toString() {
        return getName() + " (" + variant.getHullVariantId() + ")";
    }
}
