/*
 * Stand-in for the game's com.fs.starfarer.api.combat.ShieldAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

public interface ShieldAPI {

    enum ShieldType {
        NONE
    }

    void toggleOn();

    void toggleOff();

    boolean isOn();

    void forceFacing(float facing);
}
