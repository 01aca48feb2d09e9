/*
 * Stand-in for the game's com.fs.starfarer.api.combat.CombatListenerManagerAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

public interface CombatListenerManagerAPI {

    void addListener(Object listener);

    void removeListener(Object listener);

    boolean hasListener(Object listener);
}
