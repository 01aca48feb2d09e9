/*
 * Stand-in for the game's com.fs.starfarer.api.combat.DamageType (the game cannot be had here): the members the mod calls,
 * with plain minimal bodies.
 */
package com.fs.starfarer.api.combat;

/** Multipliers on shields, armor and hull: invented values for the stand-in game. */
public enum DamageType {
    KINETIC(1.5f, 0.75f, 1f),
    HIGH_EXPLOSIVE(0.75f, 1.5f, 1f),
    FRAGMENTATION(0.5f, 0.5f, 1f),
    ENERGY(1f, 1f, 1f),
    OTHER(1f, 1f, 1f);

    private final float shieldMult;
    private final float armorMult;
    private final float hullMult;

    DamageType(float shieldMult, float armorMult, float hullMult) {
        this.shieldMult = shieldMult;
        this.armorMult = armorMult;
        this.hullMult = hullMult;
    }

    public float getShieldMult() {
        return shieldMult;
    }

    public float getArmorMult() {
        return armorMult;
    }

    public float getHullMult() {
        return hullMult;
    }
}
