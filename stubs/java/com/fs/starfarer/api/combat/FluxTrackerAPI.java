/*
 * Stand-in for the game's com.fs.starfarer.api.combat.FluxTrackerAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

public interface FluxTrackerAPI {

    float getCurrFlux();

    void setCurrFlux(float flux);

    float getMaxFlux();

    void setHardFlux(float flux);

    boolean isOverloaded();

    boolean isVenting();

    void stopOverload();

    void stopVenting();
}
