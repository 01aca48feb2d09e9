/*
 * Stand-in for the game's ship statistics (the MutableShipStatsAPI of a fleet member and of a ship in
 * combat; the game cannot be had here). The base values come from the hull spec (engine, flux,
 * supplies, fighter bays); multipliers start at 1, chances at 0. The listeners a
 * ship is given (ShipAPI.addListener) are kept here, where both the ship and its stats read them.
 */
package standin.combat;

import com.fs.starfarer.api.combat.DynamicStatsAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.StatBonus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one ship's modifiable stats, with fields fixed at construction. When the hull or its
 * engine spec is null, the engine, flux and supply bases fall back to 0. Every getter except
 * getListeners returns the same field object on each call, so modifiers applied through it stay in
 * effect. Listeners sit in one plain list, and getListeners copies out those of the asked type in
 * the order they were added. Dynamic stats and mods are created only on their first request by id,
 * and getValue returns the given default until then.
 */
public class ShipStats implements MutableShipStatsAPI {

    /** Speed gained at zero flux: an invented number of the stand-in game. */
    public static final float ZERO_FLUX_SPEED_BOOST = 50f;

    private final MutableStat maxSpeed;
    private final MutableStat acceleration;
    private final MutableStat deceleration;
    private final MutableStat maxTurnRate;
    private final MutableStat turnAcceleration;
    private final MutableStat zeroFluxSpeedBoost;
    private final MutableStat zeroFluxMinimumFluxLevel;
    private final MutableStat allowZeroFluxAtAnyLevel;
    private final MutableStat fluxCapacity;
    private final MutableStat fluxDissipation;
    private final MutableStat shieldDamageTakenMult;
    private final MutableStat shieldUpkeepMult;
    private final MutableStat suppliesPerMonth;
    private final MutableStat suppliesToRecover;
    private final MutableStat maxRecoilMult;
    private final MutableStat recoilPerShotMult;
    private final MutableStat recoilPerShotMultSmallWeaponsOnly;
    private final MutableStat recoilDecayMult;
    private final MutableStat projectileSpeedMult;
    private final MutableStat ballisticProjectileSpeedMult;
    private final MutableStat energyProjectileSpeedMult;
    private final MutableStat autofireAimAccuracy;
    private final MutableStat ballisticRoFMult;
    private final MutableStat energyRoFMult;
    private final MutableStat missileRoFMult;
    private final MutableStat ballisticAmmoRegenMult;
    private final MutableStat energyAmmoRegenMult;
    private final MutableStat missileAmmoRegenMult;
    private final MutableStat fighterRefitTimeMult;
    private final MutableStat hullDamageTakenMult;
    private final MutableStat armorDamageTakenMult;
    private final MutableStat weaponDamageTakenMult;
    private final MutableStat empDamageTakenMult;
    private final MutableStat weaponMalfunctionChance;
    private final MutableStat criticalMalfunctionChance;
    private final MutableStat numFighterBays;
    private final StatBonus armorBonus = new StatBonus();
    private final StatBonus hullBonus = new StatBonus();
    private final StatBonus effectiveArmorBonus = new StatBonus();
    private final StatBonus shieldArcBonus = new StatBonus();
    private final StatBonus weaponTurnRateBonus = new StatBonus();
    private final StatBonus beamWeaponTurnRateBonus = new StatBonus();
    private final StatBonus weaponHealthBonus = new StatBonus();
    private final StatBonus missileHealthBonus = new StatBonus();
    private final StatBonus missileMaxSpeedBonus = new StatBonus();
    private final StatBonus missileAccelerationBonus = new StatBonus();
    private final StatBonus missileMaxTurnRateBonus = new StatBonus();
    private final StatBonus missileTurnAccelerationBonus = new StatBonus();
    private final StatBonus beamWeaponDamageMult = new StatBonus();
    private final StatBonus ballisticWeaponDamageMult = new StatBonus();
    private final StatBonus energyWeaponDamageMult = new StatBonus();
    private final StatBonus missileWeaponDamageMult = new StatBonus();
    private final StatBonus ballisticWeaponRangeBonus = new StatBonus();
    private final StatBonus energyWeaponRangeBonus = new StatBonus();
    private final StatBonus missileWeaponRangeBonus = new StatBonus();
    private final StatBonus fighterWingRange = new StatBonus();
    private final Dynamic dynamic = new Dynamic();
    private final List<Object> listeners = new ArrayList<>();

    /** Stats of a ship built from the variant: those of its hull spec. */
    public ShipStats(ShipVariantAPI variant) {
        this(variant.getHullSpec(), variant.getHullSpec().getFighterBays());
    }

    public ShipStats(ShipHullSpecAPI hull, int fighterBays) {
        ShipHullSpecAPI.EngineSpecAPI engine = hull == null ? null : hull.getEngineSpec();
        maxSpeed = new MutableStat(engine == null ? 0f : engine.getMaxSpeed());
        acceleration = new MutableStat(engine == null ? 0f : engine.getAcceleration());
        deceleration = new MutableStat(engine == null ? 0f : engine.getDeceleration());
        maxTurnRate = new MutableStat(engine == null ? 0f : engine.getMaxTurnRate());
        turnAcceleration = new MutableStat(engine == null ? 0f : engine.getTurnAcceleration());
        zeroFluxSpeedBoost = new MutableStat(ZERO_FLUX_SPEED_BOOST);
        zeroFluxMinimumFluxLevel = new MutableStat(0f);
        allowZeroFluxAtAnyLevel = new MutableStat(0f);
        fluxCapacity = new MutableStat(hull == null ? 0f : hull.getFluxCapacity());
        fluxDissipation = new MutableStat(hull == null ? 0f : hull.getFluxDissipation());
        shieldDamageTakenMult = new MutableStat(1f);
        shieldUpkeepMult = new MutableStat(1f);
        suppliesPerMonth = new MutableStat(hull == null ? 0f : hull.getSuppliesPerMonth());
        suppliesToRecover = new MutableStat(hull == null ? 0f : hull.getSuppliesToRecover());
        maxRecoilMult = new MutableStat(1f);
        recoilPerShotMult = new MutableStat(1f);
        recoilPerShotMultSmallWeaponsOnly = new MutableStat(1f);
        recoilDecayMult = new MutableStat(1f);
        projectileSpeedMult = new MutableStat(1f);
        ballisticProjectileSpeedMult = new MutableStat(1f);
        energyProjectileSpeedMult = new MutableStat(1f);
        autofireAimAccuracy = new MutableStat(0f);
        ballisticRoFMult = new MutableStat(1f);
        energyRoFMult = new MutableStat(1f);
        missileRoFMult = new MutableStat(1f);
        ballisticAmmoRegenMult = new MutableStat(1f);
        energyAmmoRegenMult = new MutableStat(1f);
        missileAmmoRegenMult = new MutableStat(1f);
        fighterRefitTimeMult = new MutableStat(1f);
        hullDamageTakenMult = new MutableStat(1f);
        armorDamageTakenMult = new MutableStat(1f);
        weaponDamageTakenMult = new MutableStat(1f);
        empDamageTakenMult = new MutableStat(1f);
        weaponMalfunctionChance = new MutableStat(0f);
        criticalMalfunctionChance = new MutableStat(0f);
        numFighterBays = new MutableStat(fighterBays);
    }

    @Override
    public MutableStat getMaxSpeed() {
        return maxSpeed;
    }

    @Override
    public MutableStat getAcceleration() {
        return acceleration;
    }

    @Override
    public MutableStat getDeceleration() {
        return deceleration;
    }

    @Override
    public MutableStat getMaxTurnRate() {
        return maxTurnRate;
    }

    @Override
    public MutableStat getTurnAcceleration() {
        return turnAcceleration;
    }

    @Override
    public MutableStat getZeroFluxSpeedBoost() {
        return zeroFluxSpeedBoost;
    }

    @Override
    public MutableStat getZeroFluxMinimumFluxLevel() {
        return zeroFluxMinimumFluxLevel;
    }

    @Override
    public MutableStat getAllowZeroFluxAtAnyLevel() {
        return allowZeroFluxAtAnyLevel;
    }

    @Override
    public MutableStat getFluxCapacity() {
        return fluxCapacity;
    }

    @Override
    public MutableStat getFluxDissipation() {
        return fluxDissipation;
    }

    @Override
    public MutableStat getShieldDamageTakenMult() {
        return shieldDamageTakenMult;
    }

    @Override
    public MutableStat getShieldUpkeepMult() {
        return shieldUpkeepMult;
    }

    @Override
    public MutableStat getSuppliesPerMonth() {
        return suppliesPerMonth;
    }

    @Override
    public MutableStat getSuppliesToRecover() {
        return suppliesToRecover;
    }

    @Override
    public MutableStat getMaxRecoilMult() {
        return maxRecoilMult;
    }

    @Override
    public MutableStat getRecoilPerShotMult() {
        return recoilPerShotMult;
    }

    @Override
    public MutableStat getRecoilPerShotMultSmallWeaponsOnly() {
        return recoilPerShotMultSmallWeaponsOnly;
    }

    @Override
    public MutableStat getRecoilDecayMult() {
        return recoilDecayMult;
    }

    @Override
    public MutableStat getProjectileSpeedMult() {
        return projectileSpeedMult;
    }

    @Override
    public MutableStat getBallisticProjectileSpeedMult() {
        return ballisticProjectileSpeedMult;
    }

    @Override
    public MutableStat getEnergyProjectileSpeedMult() {
        return energyProjectileSpeedMult;
    }

    @Override
    public MutableStat getAutofireAimAccuracy() {
        return autofireAimAccuracy;
    }

    @Override
    public MutableStat getBallisticRoFMult() {
        return ballisticRoFMult;
    }

    @Override
    public MutableStat getEnergyRoFMult() {
        return energyRoFMult;
    }

    @Override
    public MutableStat getMissileRoFMult() {
        return missileRoFMult;
    }

    @Override
    public MutableStat getBallisticAmmoRegenMult() {
        return ballisticAmmoRegenMult;
    }

    @Override
    public MutableStat getEnergyAmmoRegenMult() {
        return energyAmmoRegenMult;
    }

    @Override
    public MutableStat getMissileAmmoRegenMult() {
        return missileAmmoRegenMult;
    }

    @Override
    public MutableStat getFighterRefitTimeMult() {
        return fighterRefitTimeMult;
    }

    @Override
    public MutableStat getHullDamageTakenMult() {
        return hullDamageTakenMult;
    }

    @Override
    public MutableStat getArmorDamageTakenMult() {
        return armorDamageTakenMult;
    }

    @Override
    public MutableStat getWeaponDamageTakenMult() {
        return weaponDamageTakenMult;
    }

    @Override
    public MutableStat getEmpDamageTakenMult() {
        return empDamageTakenMult;
    }

    @Override
    public MutableStat getWeaponMalfunctionChance() {
        return weaponMalfunctionChance;
    }

    @Override
    public MutableStat getCriticalMalfunctionChance() {
        return criticalMalfunctionChance;
    }

    @Override
    public MutableStat getNumFighterBays() {
        return numFighterBays;
    }

    @Override
    public StatBonus getArmorBonus() {
        return armorBonus;
    }

    @Override
    public StatBonus getHullBonus() {
        return hullBonus;
    }

    @Override
    public StatBonus getEffectiveArmorBonus() {
        return effectiveArmorBonus;
    }

    @Override
    public StatBonus getShieldArcBonus() {
        return shieldArcBonus;
    }

    @Override
    public StatBonus getWeaponTurnRateBonus() {
        return weaponTurnRateBonus;
    }

    @Override
    public StatBonus getBeamWeaponTurnRateBonus() {
        return beamWeaponTurnRateBonus;
    }

    @Override
    public StatBonus getWeaponHealthBonus() {
        return weaponHealthBonus;
    }

    @Override
    public StatBonus getMissileHealthBonus() {
        return missileHealthBonus;
    }

    @Override
    public StatBonus getMissileMaxSpeedBonus() {
        return missileMaxSpeedBonus;
    }

    @Override
    public StatBonus getMissileAccelerationBonus() {
        return missileAccelerationBonus;
    }

    @Override
    public StatBonus getMissileMaxTurnRateBonus() {
        return missileMaxTurnRateBonus;
    }

    @Override
    public StatBonus getMissileTurnAccelerationBonus() {
        return missileTurnAccelerationBonus;
    }

    @Override
    public StatBonus getBeamWeaponDamageMult() {
        return beamWeaponDamageMult;
    }

    @Override
    public StatBonus getBallisticWeaponDamageMult() {
        return ballisticWeaponDamageMult;
    }

    @Override
    public StatBonus getEnergyWeaponDamageMult() {
        return energyWeaponDamageMult;
    }

    @Override
    public StatBonus getMissileWeaponDamageMult() {
        return missileWeaponDamageMult;
    }

    @Override
    public StatBonus getBallisticWeaponRangeBonus() {
        return ballisticWeaponRangeBonus;
    }

    @Override
    public StatBonus getEnergyWeaponRangeBonus() {
        return energyWeaponRangeBonus;
    }

    @Override
    public StatBonus getMissileWeaponRangeBonus() {
        return missileWeaponRangeBonus;
    }

    @Override
    public StatBonus getFighterWingRange() {
        return fighterWingRange;
    }

    @Override
    public DynamicStatsAPI getDynamic() {
        return dynamic;
    }

    public void addListener(Object listener) {
        listeners.add(listener);
    }

    public void removeListener(Object listener) {
        listeners.remove(listener);
    }

    @Override
    public <T> List<T> getListeners(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Object listener : listeners) if (type.isInstance(listener)) result.add(type.cast(listener));
        return result;
    }

    /** Stats by id that the game's own code and mods add (explosion multipliers, slot OP mods...). */
    private static final class Dynamic implements DynamicStatsAPI {
        private final Map<String, MutableStat> stats = new HashMap<>();
        private final Map<String, StatBonus> mods = new HashMap<>();

        @Override
        public float getValue(String id, float defaultValue) {
            MutableStat stat = stats.get(id);
            return stat == null ? defaultValue : stat.getModifiedValue();
        }

        @Override
        public StatBonus getMod(String id) {
            return mods.computeIfAbsent(id, key -> new StatBonus());
        }

        /** A dynamic stat is a multiplier: it starts at 1. */
        @Override
        public MutableStat getStat(String id) {
            return stats.computeIfAbsent(id, key -> new MutableStat(1f));
        }
    }
}
