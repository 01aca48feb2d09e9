/*
 * Stand-in for the game's com.fs.starfarer.api.combat.listeners.HullDamageAboutToBeTakenListener (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat.listeners;

/** Named by the mod only as a listener class to look up on a ship. */
public interface HullDamageAboutToBeTakenListener {
}
