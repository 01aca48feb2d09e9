/*
 * Stand-in for the game's com.fs.starfarer.api.combat.MutableShipStatsAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

import java.util.List;

/**
 * Declares the ship stats the mod reads: speed, turning, flux, shield, recoil, fire-rate,
 * ammo-regen, damage-taken and malfunction values as MutableStat objects, weapon, missile and
 * fighter bonuses as StatBonus objects, plus dynamic stats and listener lookup by type.
 */
public interface MutableShipStatsAPI {
    MutableStat getMaxSpeed();
    MutableStat getAcceleration();
    MutableStat getDeceleration();
    MutableStat getMaxTurnRate();
    MutableStat getTurnAcceleration();
    MutableStat getZeroFluxSpeedBoost();
    MutableStat getZeroFluxMinimumFluxLevel();
    MutableStat getAllowZeroFluxAtAnyLevel();
    MutableStat getFluxCapacity();
    MutableStat getFluxDissipation();
    MutableStat getShieldDamageTakenMult();
    MutableStat getShieldUpkeepMult();
    MutableStat getSuppliesPerMonth();
    MutableStat getSuppliesToRecover();
    MutableStat getMaxRecoilMult();
    MutableStat getRecoilPerShotMult();
    MutableStat getRecoilPerShotMultSmallWeaponsOnly();
    MutableStat getRecoilDecayMult();
    MutableStat getProjectileSpeedMult();
    MutableStat getBallisticProjectileSpeedMult();
    MutableStat getEnergyProjectileSpeedMult();
    MutableStat getAutofireAimAccuracy();
    MutableStat getBallisticRoFMult();
    MutableStat getEnergyRoFMult();
    MutableStat getMissileRoFMult();
    MutableStat getBallisticAmmoRegenMult();
    MutableStat getEnergyAmmoRegenMult();
    MutableStat getMissileAmmoRegenMult();
    MutableStat getFighterRefitTimeMult();
    MutableStat getHullDamageTakenMult();
    MutableStat getArmorDamageTakenMult();
    MutableStat getWeaponDamageTakenMult();
    MutableStat getEmpDamageTakenMult();
    MutableStat getWeaponMalfunctionChance();
    MutableStat getCriticalMalfunctionChance();
    MutableStat getNumFighterBays();

    StatBonus getArmorBonus();
    StatBonus getHullBonus();
    StatBonus getEffectiveArmorBonus();
    StatBonus getShieldArcBonus();
    StatBonus getWeaponTurnRateBonus();
    StatBonus getBeamWeaponTurnRateBonus();
    StatBonus getWeaponHealthBonus();
    StatBonus getMissileHealthBonus();
    StatBonus getMissileMaxSpeedBonus();
    StatBonus getMissileAccelerationBonus();
    StatBonus getMissileMaxTurnRateBonus();
    StatBonus getMissileTurnAccelerationBonus();
    StatBonus getBeamWeaponDamageMult();
    StatBonus getBallisticWeaponDamageMult();
    StatBonus getEnergyWeaponDamageMult();
    StatBonus getMissileWeaponDamageMult();
    StatBonus getBallisticWeaponRangeBonus();
    StatBonus getEnergyWeaponRangeBonus();
    StatBonus getMissileWeaponRangeBonus();
    StatBonus getFighterWingRange();

    DynamicStatsAPI getDynamic();

    <T> List<T> getListeners(Class<T> type);
}
