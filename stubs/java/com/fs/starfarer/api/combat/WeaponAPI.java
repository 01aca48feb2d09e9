/*
 * Stand-in for the game's com.fs.starfarer.api.combat.WeaponAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

/**
 * Declares a weapon fitted to a ship, together with its type, size and AI-hint enums and its
 * derived damage and flux figures. It also carries ammo state and setters that force the weapon to
 * fire, hold fire or be disabled.
 */
public interface WeaponAPI {

    enum WeaponType {
        BALLISTIC,
        ENERGY,
        MISSILE,
        LAUNCH_BAY,
        UNIVERSAL,
        HYBRID,
        SYNERGY,
        COMPOSITE,
        BUILT_IN,
        DECORATIVE,
        SYSTEM,
        STATION_MODULE
    }

    enum WeaponSize {
        SMALL,
        MEDIUM,
        LARGE
    }

    enum AIHints {
        PD,
        PD_ONLY,
        PD_ALSO,
        ANTI_FTR,
        STRIKE,
        BOMB,
        SYSTEM,
        HEATSEEKER,
        DO_NOT_AIM,
        DIRECT_AIM,
        GUIDED_POOR,
        DANGEROUS,
        IMPORTANT,
        IGNORES_FLARES,
        MISSILE_SPREAD,
        USE_VS_FRIGATES,
        USE_LESS_VS_SHIELDS,
        CONSERVE_ALL,
        CONSERVE_1,
        CONSERVE_2,
        CONSERVE_3,
        CONSERVE_4,
        CONSERVE_5,
        CONSERVE_FOR_ANTI_ARMOR,
        DO_NOT_CONSERVE,
        FIRE_WHEN_INEFFICIENT,
        NO_MANUAL_FIRE,
        AUTOZOOM,
        GROUP_LINKED,
        GROUP_ALTERNATING,
        RANGE_FROM_SHIP_RADIUS,
        RANGE_FROM_TARGETING_OVAL,
        EXTRA_RANGE_ON_FIGHTER,
        NO_TURN_RATE_BOOST_WHEN_IDLE,
        RESET_BARREL_INDEX_ON_BURST,
        SHOW_IN_CODEX
    }

    interface DerivedWeaponStatsAPI {

        float getDps();

        float getDamagePerShot();

        float getEmpPerShot();

        float getEmpPerSecond();

        float getBurstDamage();

        float getBurstFireDuration();

        float getSustainedDps();

        float getFluxPerSecond();

        float getSustainedFluxPerSecond();

        float getFluxPerDam();
    }

    String getId();

    WeaponSpecAPI getSpec();

    ShipAPI getShip();

    WeaponSlotAPI getSlot();

    WeaponType getType();

    WeaponSize getSize();

    boolean isBeam();

    boolean isFiring();

    DamageAPI getDamage();

    float getRange();

    float getFluxCostToFire();

    float getProjectileSpeed();

    float getMaxHealth();

    float getCooldown();

    float getCooldownRemaining();

    boolean usesAmmo();

    int getAmmo();

    void setAmmo(int ammo);

    int getMaxAmmo();

    float getAmmoPerSecond();

    AmmoTrackerAPI getAmmoTracker();

    Object getEffectPlugin();

    void setForceDisabled(boolean forceDisabled);

    void setForceFireOneFrame(boolean forceFire);

    void setForceNoFireOneFrame(boolean forceNoFire);

    void setPD(boolean pd);
}
