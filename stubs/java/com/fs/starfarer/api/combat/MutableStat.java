/*
 * Stand-in for the game's com.fs.starfarer.api.combat.MutableStat (the game cannot be had here): the members the mod calls,
 * with plain minimal bodies.
 */
package com.fs.starfarer.api.combat;

import java.util.LinkedHashMap;
import java.util.Map;

/** A value with a base and named flat and multiplying modifiers. */
public class MutableStat {

    private float baseValue;
    private final Map<String, Float> flatMods = new LinkedHashMap<>();
    private final Map<String, Float> multMods = new LinkedHashMap<>();

    public MutableStat(float baseValue) {
        this.baseValue = baseValue;
    }

    public float getBaseValue() {
        return baseValue;
    }

    public void modifyFlat(String id, float value) {
        flatMods.put(id, value);
    }

    public void modifyMult(String id, float value) {
        multMods.put(id, value);
    }

    public float getModifiedValue() {
        float value = baseValue;
        for (float flat : flatMods.values()) value += flat;
        for (float mult : multMods.values()) value *= mult;
        return value;
    }
}
