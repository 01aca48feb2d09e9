/*
 * Stand-in for the game's com.fs.starfarer.api.combat.ArmorGridAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

public interface ArmorGridAPI {

    float[][] getGrid();

    void setArmorValue(int cellX, int cellY, float value);

    float getMaxArmorInCell();

    float getArmorRating();
}
