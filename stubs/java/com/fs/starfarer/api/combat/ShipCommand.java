/*
 * Stand-in for the game's com.fs.starfarer.api.combat.ShipCommand (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

public enum ShipCommand {
    FIRE,
    USE_SYSTEM,
    VENT_FLUX,
    TURN_LEFT,
    TURN_RIGHT,
    STRAFE_LEFT,
    STRAFE_RIGHT,
    ACCELERATE,
    ACCELERATE_BACKWARDS,
    DECELERATE,
    TOGGLE_SHIELD_OR_PHASE_CLOAK,
    TOGGLE_AUTOFIRE
}
