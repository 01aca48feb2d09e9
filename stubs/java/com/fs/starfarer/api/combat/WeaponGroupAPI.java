/*
 * Stand-in for the game's com.fs.starfarer.api.combat.WeaponGroupAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

public interface WeaponGroupAPI {

    void toggleOn();

    void toggleOff();

    boolean isAutofiring();

    AutofireAIPlugin getAutofirePlugin(WeaponAPI weapon);
}
