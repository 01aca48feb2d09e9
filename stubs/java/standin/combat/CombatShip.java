/*
 * Stand-in for the game's ship in combat (ShipAPI; the game cannot be had here). A ship is built from
 * a fleet member's variant: hull points and armour from the hull spec through the member's stats
 * (hull and armour bonuses), flux capacity and dissipation from the stats, a shield when the hull
 * spec has one, one weapon per fitted slot with the weapon's spec, the variant's weapon groups, a
 * launch bay per fighter bay, and the variant's hull mods applied after creation. Each frame it runs
 * its AI, dissipates flux, fires its weapons and launches fighters; there is no physics: it moves by
 * its velocity and spin only.
 */
package standin.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ArmorGridAPI;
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
import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.api.loading.WeaponGroupSpec;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.combat.CombatEngine;
import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CombatShip extends CombatEntity implements ShipAPI {

    /** Edge of one armour cell, in world units (an invented number of the stand-in game). */
    public static final float ARMOR_CELL_SIZE = 25f;
    /** How long an overload lasts, in seconds (invented). */
    public static final float OVERLOAD_SECONDS = 4f;
    /** Collision radius of a hull spec that gives none (invented). */
    public static final float DEFAULT_RADIUS = 50f;

    private static int nextId = 1;

    private final CombatEngine engine;
    private final String id;
    private FleetMemberAPI member;
    private final ShipVariantAPI variant;
    private final ShipHullSpecAPI hullSpec;
    private final MutableShipStatsAPI stats;
    private final List<Object> ownListeners = new ArrayList<>();
    private final Flux flux = new Flux();
    private Shield shield;
    private final Armor armor;
    private final List<WeaponAPI> weapons = new ArrayList<>();
    private final Map<WeaponAPI, CombatWeaponGroup> groupOf = new LinkedHashMap<>();
    private final List<CombatWeaponGroup> groups = new ArrayList<>();
    private final List<FighterWingAPI> wings = new ArrayList<>();
    private final List<CombatLaunchBay> bays = new ArrayList<>();
    private final List<ShipAPI> drones = new ArrayList<>();
    private CombatWing wing;
    private final ShipwideAIFlags aiFlags = new ShipwideAIFlags();
    private ShipAIPlugin shipAI;
    private final EnumSet<ShipCommand> blocked = EnumSet.noneOf(ShipCommand.class);
    private ShipAPI shipTarget;
    private ShipAPI forceCarrierTarget;
    private float forceCarrierTargetTime;
    private boolean pullBackFighters;
    private boolean hulk;
    private boolean phased;
    private float currentCR;
    private float crAtDeployment;
    private float fullTimeDeployed;
    private boolean doNotRender;
    private float explosionScale = 1f;
    private boolean noDamagedExplosions;
    private boolean travelDrive = true;

    /**
     * A ship of the fleet member (its variant and stats) or, with a null member, of the variant alone
     * (fighters); engine is null for a ship that is only shown (refit screen).
     */
    public CombatShip(CombatEngine engine, FleetMemberAPI member, ShipVariantAPI variant, int owner, Vector2f at,
            float facing) {
        super(at, facing, 0f, CollisionClass.SHIP, 0f, owner);
        this.engine = engine;
        this.id = "ship_" + (nextId++);
        this.member = member;
        this.variant = member != null ? member.getVariant() : variant;
        this.hullSpec = this.variant.getHullSpec();
        MutableShipStatsAPI memberStats = member != null ? member.getStats() : null;
        this.stats = memberStats != null ? memberStats : new ShipStats(this.variant);
        float radius = hullSpec.getCollisionRadius();
        this.collisionRadius = radius > 0f ? radius : DEFAULT_RADIUS;
        if (getHullSize() == HullSize.FIGHTER) this.collisionClass = CollisionClass.FIGHTER;
        this.maxHitpoints = stats.getHullBonus().computeEffective(hullSpec.getHitpoints());
        this.hitpoints = maxHitpoints;
        this.armor = new Armor(stats.getArmorBonus().computeEffective(hullSpec.getArmorRating()), collisionRadius);
        ShipHullSpecAPI.ShieldSpecAPI shieldSpec = hullSpec.getShieldSpec();
        if (shieldSpec != null && shieldSpec.getArc() > 0f && !hullSpec.isPhase()) {
            float perDamage = shieldSpec.getFluxPerDamageAbsorbed() > 0f
                    ? shieldSpec.getFluxPerDamageAbsorbed() : hullSpec.getBaseShieldFluxPerDamageAbsorbed();
            shield = new Shield(stats.getShieldArcBonus().computeEffective(shieldSpec.getArc()), perDamage,
                    shieldSpec.getUpkeepCost());
        }
        float cr = member != null && member.getRepairTracker() != null ? member.getRepairTracker().getCR() : 0.7f;
        this.currentCR = cr;
        this.crAtDeployment = cr;
        buildWeapons();
        int bayCount = Math.round(stats.getNumFighterBays().getModifiedValue());
        for (int i = 0; i < bayCount; i++) bays.add(new CombatLaunchBay(this, i));
        this.shipAI = getHullSize() == HullSize.FIGHTER || engine != null ? new CombatShipAI(this) : null;
        applyHullMods();
    }

    private void buildWeapons() {
        for (String slotId : variant.getFittedWeaponSlots()) {
            WeaponSpecAPI spec = variant.getWeaponSpec(slotId);
            if (spec == null) continue;
            weapons.add(new CombatWeapon(this, variant.getSlot(slotId), spec));
        }
        for (WeaponGroupSpec groupSpec : variant.getWeaponGroups()) {
            CombatWeaponGroup group = new CombatWeaponGroup(this, groupSpec.isAutofireOnByDefault());
            for (String slotId : groupSpec.getSlots()) {
                for (WeaponAPI weapon : weapons) {
                    if (weapon.getSlot() != null && slotId.equals(weapon.getSlot().getId()) && !groupOf.containsKey(weapon)) {
                        group.add((CombatWeapon) weapon);
                        groupOf.put(weapon, group);
                    }
                }
            }
            if (!group.getWeapons().isEmpty()) groups.add(group);
        }
        // Weapons the variant puts in no group get one each, firing on their own (as the game groups
        // an ungrouped fit).
        for (WeaponAPI weapon : weapons) {
            if (groupOf.containsKey(weapon)) continue;
            CombatWeaponGroup group = new CombatWeaponGroup(this, true);
            group.add((CombatWeapon) weapon);
            groupOf.put(weapon, group);
            groups.add(group);
        }
    }

    /** Calls each of the variant's hull mods' effect, as the game's hull mod loader does. */
    private void applyHullMods() {
        if (Global.getSettings() == null || variant.getHullMods() == null) return;
        for (String modId : variant.getHullMods()) {
            for (HullModSpecAPI spec : Global.getSettings().getAllHullModSpecs()) {
                if (spec.getId().equals(modId) && spec.getEffect() != null) {
                    spec.getEffect().applyEffectsAfterShipCreation(this, modId);
                }
            }
        }
    }

    // ---- the frame ----

    /** One frame of the ship: AI, flux, weapons, fighters, movement; then the one-frame blocks end. */
    public void advance(float amount) {
        fullTimeDeployed += amount;
        if (forceCarrierTargetTime > 0f) {
            forceCarrierTargetTime -= amount;
            if (forceCarrierTargetTime <= 0f) forceCarrierTarget = null;
        }
        if (isAlive()) {
            if (shipAI instanceof CombatShipAI && (engine == null || engine.getPlayerShip() != this || isFighter())) {
                ((CombatShipAI) shipAI).advance(amount);
            }
            flux.advance(amount);
            if (shield != null) shield.advance();
            for (CombatWeaponGroup group : groups) group.advance();
            for (WeaponAPI weapon : new ArrayList<>(weapons)) ((CombatWeapon) weapon).advance(amount);
            for (CombatLaunchBay bay : bays) bay.advance(amount);
        }
        move(amount);
        blocked.clear();
    }

    /** Hull gone: the ship becomes a hulk, its shield drops and its weapons stop. */
    public void destroy() {
        hitpoints = 0f;
        hulk = true;
        if (shield != null) shield.on = false;
        for (WeaponAPI weapon : weapons) ((CombatWeapon) weapon).stop();
    }

    boolean isBlocked(ShipCommand command) {
        return blocked.contains(command);
    }

    /** Whether the ship can fire this frame: alive, not overloaded nor venting, not phased. */
    boolean canFire() {
        return isAlive() && !flux.isOverloaded() && !flux.isVenting() && !phased;
    }

    CombatEngine engine() {
        return engine;
    }

    Flux flux() {
        return flux;
    }

    Armor armor() {
        return armor;
    }

    Shield shieldIfOn() {
        return shield != null && shield.on ? shield : null;
    }

    List<CombatLaunchBay> bays() {
        return bays;
    }

    void setWing(CombatWing wing) {
        this.wing = wing;
    }

    /** The ship a fighter is ordered against: its own forced target, else its carrier's. */
    ShipAPI getForceCarrierTarget() {
        return forceCarrierTarget;
    }

    boolean isPullBackFighters() {
        return pullBackFighters;
    }

    /** The longest range among the ship's weapons that can fire (0 with none). */
    float maxWeaponRange() {
        float range = 0f;
        for (WeaponAPI weapon : weapons) {
            if (((CombatWeapon) weapon).isForceDisabled()) continue;
            range = Math.max(range, weapon.getRange());
        }
        return range;
    }

    // ---- ShipAPI ----

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return member != null ? member.getShipName() : hullSpec.getHullName();
    }

    @Override
    public String getFleetMemberId() {
        return member != null ? member.getId() : null;
    }

    @Override
    public FleetMemberAPI getFleetMember() {
        return member;
    }

    @Override
    public void setFleetMember(FleetMemberAPI member) {
        this.member = member;
    }

    @Override
    public ShipHullSpecAPI getHullSpec() {
        return hullSpec;
    }

    @Override
    public HullSize getHullSize() {
        return hullSpec.getHullSize();
    }

    @Override
    public ShipVariantAPI getVariant() {
        return variant;
    }

    @Override
    public MutableShipStatsAPI getMutableStats() {
        return stats;
    }

    @Override
    public boolean isFighter() {
        return getHullSize() == HullSize.FIGHTER;
    }

    @Override
    public boolean isAlive() {
        return !hulk && hitpoints > 0f;
    }

    @Override
    public boolean isHulk() {
        return hulk;
    }

    @Override
    public boolean isPhased() {
        return phased;
    }

    @Override
    public void setPhased(boolean phased) {
        this.phased = phased;
    }

    /** Alive, not phased, and with a collision class: what weapons may aim at. */
    @Override
    public boolean isTargetable() {
        return isAlive() && !phased && collisionClass != CollisionClass.NONE;
    }

    @Override
    public boolean isLanding() {
        return wing != null && wing.isLanding(this);
    }

    @Override
    public void setMaxHitpoints(float maxHitpoints) {
        this.maxHitpoints = maxHitpoints;
    }

    @Override
    public float getCurrentCR() {
        return currentCR;
    }

    @Override
    public void setCurrentCR(float cr) {
        this.currentCR = cr;
    }

    @Override
    public float getCRAtDeployment() {
        return crAtDeployment;
    }

    @Override
    public void setCRAtDeployment(float cr) {
        this.crAtDeployment = cr;
    }

    @Override
    public float getFullTimeDeployed() {
        return fullTimeDeployed;
    }

    @Override
    public ShipAPI getShipTarget() {
        return shipTarget;
    }

    @Override
    public void setShipTarget(ShipAPI target) {
        this.shipTarget = target;
    }

    @Override
    public ShieldAPI getShield() {
        return shield;
    }

    /** ShieldType NONE takes the shield away. */
    @Override
    public void setShield(ShieldAPI.ShieldType type, float shieldUpkeep, float shieldEfficiency, float arc) {
        if (type == ShieldAPI.ShieldType.NONE) shield = null;
        else shield = new Shield(arc, shieldEfficiency, shieldUpkeep);
    }

    /** The stand-in's hull specs name no ship system. */
    @Override
    public ShipSystemAPI getSystem() {
        return null;
    }

    @Override
    public boolean useSystem() {
        return false;
    }

    @Override
    public FluxTrackerAPI getFluxTracker() {
        return flux;
    }

    @Override
    public ArmorGridAPI getArmorGrid() {
        return armor;
    }

    @Override
    public List<WeaponAPI> getAllWeapons() {
        return weapons;
    }

    @Override
    public WeaponGroupAPI getWeaponGroupFor(WeaponAPI weapon) {
        return groupOf.get(weapon);
    }

    @Override
    public List<FighterWingAPI> getAllWings() {
        return wings;
    }

    @Override
    public List<FighterLaunchBayAPI> getLaunchBaysCopy() {
        return new ArrayList<>(bays);
    }

    @Override
    public int getNumFighterBays() {
        return Math.round(stats.getNumFighterBays().getModifiedValue());
    }

    @Override
    public void setPullBackFighters(boolean pullBackFighters) {
        this.pullBackFighters = pullBackFighters;
    }

    @Override
    public void setForceCarrierTarget(ShipAPI target) {
        this.forceCarrierTarget = target;
    }

    @Override
    public void setForceCarrierTargetTime(float time) {
        this.forceCarrierTargetTime = time;
    }

    @Override
    public FighterWingAPI getWing() {
        return wing;
    }

    @Override
    public List<ShipAPI> getDeployedDrones() {
        return drones;
    }

    @Override
    public ShipAPI getDroneSource() {
        return null;
    }

    @Override
    public ShipAPI getParentStation() {
        return null;
    }

    @Override
    public WeaponSlotAPI getStationSlot() {
        return null;
    }

    @Override
    public ShipwideAIFlags getAIFlags() {
        return aiFlags;
    }

    @Override
    public ShipAIPlugin getShipAI() {
        return shipAI;
    }

    @Override
    public void setShipAI(ShipAIPlugin ai) {
        this.shipAI = ai;
    }

    @Override
    public void resetDefaultAI() {
        this.shipAI = new CombatShipAI(this);
    }

    @Override
    public void blockCommandForOneFrame(ShipCommand command) {
        blocked.add(command);
    }

    @Override
    public void turnOffTravelDrive() {
        travelDrive = false;
    }

    public boolean isTravelDrive() {
        return travelDrive;
    }

    @Override
    public void setDoNotRender(boolean doNotRender) {
        this.doNotRender = doNotRender;
    }

    public boolean isDoNotRender() {
        return doNotRender;
    }

    @Override
    public void setExplosionScale(float explosionScale) {
        this.explosionScale = explosionScale;
    }

    @Override
    public void setNoDamagedExplosions(boolean noDamagedExplosions) {
        this.noDamagedExplosions = noDamagedExplosions;
    }

    /** Listeners go to the stats when they are the stand-in's, so both read one list. */
    @Override
    public void addListener(Object listener) {
        if (stats instanceof ShipStats) ((ShipStats) stats).addListener(listener);
        else ownListeners.add(listener);
    }

    @Override
    public <T> List<T> getListeners(Class<T> type) {
        if (stats instanceof ShipStats) return stats.getListeners(type);
        List<T> result = new ArrayList<>();
        for (Object listener : ownListeners) if (type.isInstance(listener)) result.add(type.cast(listener));
        return result;
    }

    // ---- flux, shield, armour ----

    /** Soft and hard flux up to the stats' capacity; over it the ship overloads. */
    final class Flux implements FluxTrackerAPI {
        private float curr;
        private float hard;
        private float overload;
        private boolean venting;

        /** Adds flux; going over the capacity overloads the ship and leaves it full. */
        void add(float amount, boolean hardFlux) {
            curr += amount;
            if (hardFlux) hard += amount;
            float max = getMaxFlux();
            if (curr > max) {
                curr = max;
                hard = Math.min(hard, max);
                overload = OVERLOAD_SECONDS;
                if (shield != null) shield.on = false;
            }
        }

        /** Room left before the capacity. */
        float room() {
            return Math.max(0f, getMaxFlux() - curr);
        }

        /** Dissipation (doubled while venting) takes soft flux first; shields up keep hard flux. */
        void advance(float amount) {
            if (overload > 0f) overload = Math.max(0f, overload - amount);
            if (shield != null && shield.on) add(shield.upkeep * stats.getShieldUpkeepMult().getModifiedValue() * amount, false);
            float dissipation = stats.getFluxDissipation().getModifiedValue() * amount * (venting ? 2f : 1f);
            float soft = curr - hard;
            float fromSoft = Math.min(soft, dissipation);
            curr -= fromSoft;
            if ((shield == null || !shield.on) || venting) {
                float fromHard = Math.min(hard, dissipation - fromSoft);
                hard -= fromHard;
                curr -= fromHard;
            }
            if (venting && curr <= 0f) venting = false;
        }

        @Override
        public float getCurrFlux() {
            return curr;
        }

        @Override
        public void setCurrFlux(float flux) {
            curr = Math.max(0f, flux);
            hard = Math.min(hard, curr);
        }

        @Override
        public float getMaxFlux() {
            return stats.getFluxCapacity().getModifiedValue();
        }

        @Override
        public void setHardFlux(float flux) {
            hard = Math.max(0f, flux);
            curr = Math.max(curr, hard);
        }

        @Override
        public boolean isOverloaded() {
            return overload > 0f;
        }

        @Override
        public boolean isVenting() {
            return venting;
        }

        @Override
        public void stopOverload() {
            overload = 0f;
        }

        @Override
        public void stopVenting() {
            venting = false;
        }
    }

    /** A shield: on or off, a facing, an arc, flux per point of damage and upkeep. */
    final class Shield implements ShieldAPI {
        private boolean on;
        private float facing;
        private boolean forced;
        private final float arc;
        private final float fluxPerDamage;
        private final float upkeep;

        Shield(float arc, float fluxPerDamage, float upkeep) {
            this.arc = arc;
            this.fluxPerDamage = fluxPerDamage;
            this.upkeep = upkeep;
            this.facing = CombatShip.this.facing;
        }

        /** Without a forced facing the shield faces the ship's target, else the ship's front. */
        void advance() {
            if (!forced) {
                facing = shipTarget != null ? Geometry.angle(location, shipTarget.getLocation()) : CombatShip.this.facing;
            }
            forced = false;
        }

        /** Whether a hit coming from the point lands on the shield. */
        boolean covers(Vector2f from) {
            return on && (arc >= 360f || Geometry.difference(facing, Geometry.angle(location, from)) <= arc / 2f);
        }

        float fluxPerDamage() {
            return fluxPerDamage;
        }

        @Override
        public void toggleOn() {
            if (isAlive() && !flux.isOverloaded()) on = true;
        }

        @Override
        public void toggleOff() {
            on = false;
        }

        @Override
        public boolean isOn() {
            return on;
        }

        @Override
        public void forceFacing(float facing) {
            this.facing = Geometry.normalize(facing);
            this.forced = true;
        }
    }

    /**
     * Armour as a grid of cells over the ship's collision square, each holding up to the armour
     * rating; a hit wears down the 3x3 block of cells around the cell it lands on.
     */
    final class Armor implements ArmorGridAPI {
        private final float[][] grid;
        private final float rating;

        Armor(float rating, float radius) {
            this.rating = rating;
            int cells = Math.max(3, Math.min(32, (int) Math.ceil(2f * radius / ARMOR_CELL_SIZE)));
            grid = new float[cells][cells];
            for (float[] column : grid) java.util.Arrays.fill(column, rating);
        }

        /** The cell a point lands on: the point in the ship's own frame (front = +x) over the grid. */
        int[] cellAt(Vector2f point) {
            float dx = point.x - location.x;
            float dy = point.y - location.y;
            double turn = Math.toRadians(-facing);
            float forward = (float) (dx * Math.cos(turn) - dy * Math.sin(turn));
            float side = (float) (dx * Math.sin(turn) + dy * Math.cos(turn));
            int cells = grid.length;
            float size = 2f * collisionRadius / cells;
            int x = clamp((int) Math.floor((side + collisionRadius) / size), cells);
            int y = clamp((int) Math.floor((forward + collisionRadius) / size), cells);
            return new int[] {x, y};
        }

        private int clamp(int index, int cells) {
            return Math.max(0, Math.min(cells - 1, index));
        }

        /** The cells of the 3x3 block around a cell, as {x, y} pairs. */
        List<int[]> block(int[] cell) {
            List<int[]> result = new ArrayList<>();
            for (int x = cell[0] - 1; x <= cell[0] + 1; x++) {
                for (int y = cell[1] - 1; y <= cell[1] + 1; y++) {
                    if (x >= 0 && y >= 0 && x < grid.length && y < grid[x].length) result.add(new int[] {x, y});
                }
            }
            return result;
        }

        @Override
        public float[][] getGrid() {
            return grid;
        }

        @Override
        public void setArmorValue(int cellX, int cellY, float value) {
            grid[cellX][cellY] = Math.max(0f, value);
        }

        @Override
        public float getMaxArmorInCell() {
            return rating;
        }

        @Override
        public float getArmorRating() {
            return rating;
        }
    }
}
