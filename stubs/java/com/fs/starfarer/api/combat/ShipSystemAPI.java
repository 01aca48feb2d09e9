/*
 * Stand-in for the game's com.fs.starfarer.api.combat.ShipSystemAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

public interface ShipSystemAPI {

    ShipSystemSpecAPI getSpecAPI();

    String getId();

    String getDisplayName();

    float getFluxPerUse();

    float getFluxPerSecond();

    float getCooldown();

    float getCooldownRemaining();

    float getChargeUpDur();

    float getChargeActiveDur();

    float getChargeDownDur();

    int getMaxAmmo();

    float getAmmoPerSecond();

    boolean isActive();

    boolean isOutOfAmmo();
}
