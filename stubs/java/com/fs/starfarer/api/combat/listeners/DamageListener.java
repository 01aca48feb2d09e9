/*
 * Stand-in for the game's com.fs.starfarer.api.combat.listeners.DamageListener (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat.listeners;

import com.fs.starfarer.api.combat.CombatEntityAPI;

public interface DamageListener {

    void reportDamageApplied(Object source, CombatEntityAPI target, ApplyDamageResultAPI result);
}
