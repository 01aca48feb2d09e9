/*
 * Stand-in for the game's com.fs.starfarer.api.combat.ShipAIConfig (the game cannot be had here): the members the mod calls,
 * with plain minimal bodies.
 */
package com.fs.starfarer.api.combat;

public class ShipAIConfig {

    public boolean backingOffWhileNotVentingAllowed;
}
