/*
 * Stand-in for the game's com.fs.starfarer.api.combat.CollisionClass (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

public enum CollisionClass {
    NONE,
    /** What a spawned ship has until it is changed (the stand-in combat's default). */
    SHIP,
    FIGHTER
}
