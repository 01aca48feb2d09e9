/*
 * Stand-in for the game's com.fs.starfarer.api.loading.WeaponSlotAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.WeaponAPI;

public interface WeaponSlotAPI {

    String getId();

    WeaponAPI.WeaponSize getSlotSize();

    WeaponAPI.WeaponType getWeaponType();

    boolean isTurret();

    boolean isHardpoint();

    boolean isBuiltIn();

    boolean isDecorative();

    boolean isStationModule();

    float getAngle();

    void setAngle(float angle);

    float getArc();

    void setArc(float arc);

    boolean weaponFits(WeaponSpecAPI spec);
}
