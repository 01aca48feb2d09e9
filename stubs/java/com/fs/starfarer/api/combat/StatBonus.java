/*
 * Stand-in for the game's com.fs.starfarer.api.combat.StatBonus (the game cannot be had here): the members the mod calls,
 * with plain minimal bodies.
 */
package com.fs.starfarer.api.combat;

import java.util.LinkedHashMap;
import java.util.Map;

/** A bonus on a value: flat and percent modifiers add up, multipliers chain. */
public class StatBonus {

    private final Map<String, Float> flatMods = new LinkedHashMap<>();
    private final Map<String, Float> percentMods = new LinkedHashMap<>();
    private final Map<String, Float> multMods = new LinkedHashMap<>();

    public void modifyFlat(String id, float value) {
        flatMods.put(id, value);
    }

    public void modifyMult(String id, float value) {
        multMods.put(id, value);
    }

    public float getFlatMod() {
        float sum = 0f;
        for (float value : flatMods.values()) sum += value;
        return sum;
    }

    public float getPercentMod() {
        float sum = 0f;
        for (float value : percentMods.values()) sum += value;
        return sum;
    }

    public float getMult() {
        float product = 1f;
        for (float value : multMods.values()) product *= value;
        return product;
    }

    public float computeEffective(float base) {
        return (base + base * getPercentMod() / 100f + getFlatMod()) * getMult();
    }
}
