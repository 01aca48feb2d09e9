/*
 * Stand-in for the game's com.fs.starfarer.api.loading.WeaponSpecAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Declares a weapon's static definition: identity, type and size, damage and range, beam, burst
 * and ammo figures, spread and turn rates, and ordnance point cost with or without a ship.
 */
public interface WeaponSpecAPI extends WithSourceMod {

    String getWeaponId();

    String getWeaponName();

    String getManufacturer();

    int getTier();

    float getBaseValue();

    String getTurretSpriteName();

    WeaponAPI.WeaponType getType();

    WeaponAPI.WeaponType getMountType();

    WeaponAPI.WeaponSize getSize();

    boolean isRestrictToSpecifiedMountType();

    DamageType getDamageType();

    WeaponAPI.DerivedWeaponStatsAPI getDerivedStats();

    Object getProjectileSpec();

    EnumSet<WeaponAPI.AIHints> getAIHints();

    Set<String> getTags();

    boolean hasTag(String tag);

    String getAutofitCategory();

    List<String> getAutofitCategoriesInPriorityOrder();

    float getOrdnancePointCost(MutableShipStatsAPI stats);

    float getOrdnancePointCost(MutableShipStatsAPI stats, ShipAPI ship);

    float getMaxRange();

    boolean isBeam();

    boolean isBurstBeam();

    int getBurstSize();

    boolean isInterruptibleBurst();

    float getBeamChargeupTime();

    float getBeamChargedownTime();

    float getChargeTime();

    boolean usesAmmo();

    int getMaxAmmo();

    float getAmmoPerSecond();

    float getReloadSize();

    float getTurnRate();

    float getMinSpread();

    float getMaxSpread();

    float getSpreadBuildup();

    float getSpreadDecayRate();

    float getAutofireAccBonus();

    boolean isUnaffectedByProjectileSpeedBonuses();

    boolean isNoDPSInTooltip();

    String getCustomPrimary();

    String getCustomAncillary();
}
