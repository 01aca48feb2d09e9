/*
 * Stand-in for the game's com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat.listeners;

import com.fs.starfarer.api.combat.DamageType;

public interface ApplyDamageResultAPI {

    float getDamageToHull();

    float getTotalDamageToArmor();

    float getDamageToShields();

    float getEmpDamage();

    float getOverMaxDamageToShields();

    boolean isDps();

    DamageType getType();
}
