/*
 * Stand-in for the game's com.fs.starfarer.api.loading.BeamWeaponSpecAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.loading;

public interface BeamWeaponSpecAPI extends WeaponSpecAPI {

    String getEffectClassName();

    Object getBeamEffect();
}
