/*
 * Stand-in for the game's com.fs.starfarer.api.combat.HullModEffect (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

public interface HullModEffect {

    void applyEffectsAfterShipCreation(ShipAPI ship, String id);

    boolean showInRefitScreenModPickerFor(ShipAPI ship);
}
