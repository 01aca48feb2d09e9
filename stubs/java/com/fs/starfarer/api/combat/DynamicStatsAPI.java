/*
 * Stand-in for the game's com.fs.starfarer.api.combat.DynamicStatsAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

public interface DynamicStatsAPI {

    float getValue(String id, float defaultValue);

    StatBonus getMod(String id);

    MutableStat getStat(String id);
}
