/*
 * Stand-in for the game's ship stats (the game cannot be had here): the mutable stats of one ship
 * or fleet member. Each stat starts from its hull's value (speed, flux, supplies, fighter bays) or
 * from 1 for multipliers and 0 for chances and extras; bonuses start empty. Dynamic stats are kept
 * by id. Listeners (damage modifiers and the like) are looked up by type.
 */
package standin;

import com.fs.starfarer.api.combat.DynamicStatsAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.StatBonus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShipStats implements MutableShipStatsAPI {
    private final ShipHullSpecAPI hull;
    private final ShipHullSpecAPI.EngineSpecAPI engine;
    private final Map<String, MutableStat> stats = new HashMap<>();
    private final Map<String, StatBonus> bonuses = new HashMap<>();
    private final List<Object> listeners = new ArrayList<>();
    private final Dynamic dynamic = new Dynamic();

    public ShipStats(ShipHullSpecAPI hull) {
        this.hull = hull;
        this.engine = hull.getEngineSpec();
    }

    private static float fighterBays(ShipHullSpecAPI hull) {
        return hull instanceof HullSpec ? ((HullSpec) hull).getFighterBays() : 0f;
    }

    private MutableStat stat(String id, float base) {
        return stats.computeIfAbsent(id, k -> new MutableStat(base));
    }

    private StatBonus bonus(String id) {
        return bonuses.computeIfAbsent(id, k -> new StatBonus());
    }

    /** Dynamic stats and mods, by id. */
    private class Dynamic implements DynamicStatsAPI {
        private final Map<String, MutableStat> dynamicStats = new HashMap<>();
        private final Map<String, StatBonus> mods = new HashMap<>();

        @Override
        public float getValue(String id, float defaultValue) {
            MutableStat stat = dynamicStats.get(id);
            return stat == null ? defaultValue : stat.getModifiedValue();
        }

        @Override
        public StatBonus getMod(String id) {
            return mods.computeIfAbsent(id, k -> new StatBonus());
        }

        @Override
        public MutableStat getStat(String id) {
            return dynamicStats.computeIfAbsent(id, k -> new MutableStat(1f));
        }
    }

    @Override public MutableStat getMaxSpeed() { return stat("maxSpeed", engine.getMaxSpeed()); }
    @Override public MutableStat getAcceleration() { return stat("acceleration", engine.getAcceleration()); }
    @Override public MutableStat getDeceleration() { return stat("deceleration", engine.getDeceleration()); }
    @Override public MutableStat getMaxTurnRate() { return stat("maxTurnRate", engine.getMaxTurnRate()); }
    @Override public MutableStat getTurnAcceleration() { return stat("turnAcceleration", engine.getTurnAcceleration()); }
    @Override public MutableStat getZeroFluxSpeedBoost() { return stat("zeroFluxSpeedBoost", 0f); }
    @Override public MutableStat getZeroFluxMinimumFluxLevel() { return stat("zeroFluxMinimumFluxLevel", 0f); }
    @Override public MutableStat getAllowZeroFluxAtAnyLevel() { return stat("allowZeroFluxAtAnyLevel", 0f); }
    @Override public MutableStat getFluxCapacity() { return stat("fluxCapacity", hull.getFluxCapacity()); }
    @Override public MutableStat getFluxDissipation() { return stat("fluxDissipation", hull.getFluxDissipation()); }
    @Override public MutableStat getShieldDamageTakenMult() { return stat("shieldDamageTakenMult", 1f); }
    @Override public MutableStat getShieldUpkeepMult() { return stat("shieldUpkeepMult", 1f); }
    @Override public MutableStat getSuppliesPerMonth() { return stat("suppliesPerMonth", hull.getSuppliesPerMonth()); }
    @Override public MutableStat getSuppliesToRecover() { return stat("suppliesToRecover", hull.getSuppliesToRecover()); }
    @Override public MutableStat getMaxRecoilMult() { return stat("maxRecoilMult", 1f); }
    @Override public MutableStat getRecoilPerShotMult() { return stat("recoilPerShotMult", 1f); }
    @Override public MutableStat getRecoilPerShotMultSmallWeaponsOnly() { return stat("recoilPerShotMultSmallWeaponsOnly", 1f); }
    @Override public MutableStat getRecoilDecayMult() { return stat("recoilDecayMult", 1f); }
    @Override public MutableStat getProjectileSpeedMult() { return stat("projectileSpeedMult", 1f); }
    @Override public MutableStat getBallisticProjectileSpeedMult() { return stat("ballisticProjectileSpeedMult", 1f); }
    @Override public MutableStat getEnergyProjectileSpeedMult() { return stat("energyProjectileSpeedMult", 1f); }
    @Override public MutableStat getAutofireAimAccuracy() { return stat("autofireAimAccuracy", 0f); }
    @Override public MutableStat getBallisticRoFMult() { return stat("ballisticRoFMult", 1f); }
    @Override public MutableStat getEnergyRoFMult() { return stat("energyRoFMult", 1f); }
    @Override public MutableStat getMissileRoFMult() { return stat("missileRoFMult", 1f); }
    @Override public MutableStat getBallisticAmmoRegenMult() { return stat("ballisticAmmoRegenMult", 1f); }
    @Override public MutableStat getEnergyAmmoRegenMult() { return stat("energyAmmoRegenMult", 1f); }
    @Override public MutableStat getMissileAmmoRegenMult() { return stat("missileAmmoRegenMult", 1f); }
    @Override public MutableStat getFighterRefitTimeMult() { return stat("fighterRefitTimeMult", 1f); }
    @Override public MutableStat getHullDamageTakenMult() { return stat("hullDamageTakenMult", 1f); }
    @Override public MutableStat getArmorDamageTakenMult() { return stat("armorDamageTakenMult", 1f); }
    @Override public MutableStat getWeaponDamageTakenMult() { return stat("weaponDamageTakenMult", 1f); }
    @Override public MutableStat getEmpDamageTakenMult() { return stat("empDamageTakenMult", 1f); }
    @Override public MutableStat getWeaponMalfunctionChance() { return stat("weaponMalfunctionChance", 0f); }
    @Override public MutableStat getCriticalMalfunctionChance() { return stat("criticalMalfunctionChance", 0f); }
    @Override public MutableStat getNumFighterBays() { return stat("numFighterBays", fighterBays(hull)); }
    @Override public StatBonus getArmorBonus() { return bonus("armorBonus"); }
    @Override public StatBonus getHullBonus() { return bonus("hullBonus"); }
    @Override public StatBonus getEffectiveArmorBonus() { return bonus("effectiveArmorBonus"); }
    @Override public StatBonus getShieldArcBonus() { return bonus("shieldArcBonus"); }
    @Override public StatBonus getWeaponTurnRateBonus() { return bonus("weaponTurnRateBonus"); }
    @Override public StatBonus getBeamWeaponTurnRateBonus() { return bonus("beamWeaponTurnRateBonus"); }
    @Override public StatBonus getWeaponHealthBonus() { return bonus("weaponHealthBonus"); }
    @Override public StatBonus getMissileHealthBonus() { return bonus("missileHealthBonus"); }
    @Override public StatBonus getMissileMaxSpeedBonus() { return bonus("missileMaxSpeedBonus"); }
    @Override public StatBonus getMissileAccelerationBonus() { return bonus("missileAccelerationBonus"); }
    @Override public StatBonus getMissileMaxTurnRateBonus() { return bonus("missileMaxTurnRateBonus"); }
    @Override public StatBonus getMissileTurnAccelerationBonus() { return bonus("missileTurnAccelerationBonus"); }
    @Override public StatBonus getBeamWeaponDamageMult() { return bonus("beamWeaponDamageMult"); }
    @Override public StatBonus getBallisticWeaponDamageMult() { return bonus("ballisticWeaponDamageMult"); }
    @Override public StatBonus getEnergyWeaponDamageMult() { return bonus("energyWeaponDamageMult"); }
    @Override public StatBonus getMissileWeaponDamageMult() { return bonus("missileWeaponDamageMult"); }
    @Override public StatBonus getBallisticWeaponRangeBonus() { return bonus("ballisticWeaponRangeBonus"); }
    @Override public StatBonus getEnergyWeaponRangeBonus() { return bonus("energyWeaponRangeBonus"); }
    @Override public StatBonus getMissileWeaponRangeBonus() { return bonus("missileWeaponRangeBonus"); }
    @Override public StatBonus getFighterWingRange() { return bonus("fighterWingRange"); }

    @Override
    public DynamicStatsAPI getDynamic() {
        return dynamic;
    }

    public void addListener(Object listener) {
        listeners.add(listener);
    }

    @Override
    public <T> List<T> getListeners(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object listener : listeners) if (type.isInstance(listener)) found.add(type.cast(listener));
        return found;
    }
}
