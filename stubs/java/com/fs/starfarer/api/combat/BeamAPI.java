/*
 * Stand-in for the game's com.fs.starfarer.api.combat.BeamAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

public interface BeamAPI {

    ShipAPI getSource();

    WeaponAPI getWeapon();

    Vector2f getTo();

    float getBrightness();
}
