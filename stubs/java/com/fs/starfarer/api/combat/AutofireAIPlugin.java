/*
 * Stand-in for the game's com.fs.starfarer.api.combat.AutofireAIPlugin (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

public interface AutofireAIPlugin {

    ShipAPI getTargetShip();

    MissileAPI getTargetMissile();

    boolean shouldFire();
}
