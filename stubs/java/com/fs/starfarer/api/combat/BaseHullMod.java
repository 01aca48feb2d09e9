/*
 * Stand-in for the game's com.fs.starfarer.api.combat.BaseHullMod (the game cannot be had here): the members the mod calls,
 * with plain minimal bodies.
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
