/*
 * Stand-in for the game's com.fs.starfarer.api.combat.MissileAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

public interface MissileAPI extends DamagingProjectileAPI {

    boolean isFlare();

    boolean isDecoyFlare();

    Object getMissileAI();
}
