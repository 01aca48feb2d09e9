/*
 * Stand-in for the game's com.fs.starfarer.api.combat.BaseHullMod (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

public class BaseHullMod implements HullModEffect {

    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
    }

    @Override
    public boolean showInRefitScreenModPickerFor(ShipAPI ship) {
        return true;
    }
}
