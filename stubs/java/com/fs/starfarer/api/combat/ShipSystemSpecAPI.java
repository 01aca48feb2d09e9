/*
 * Stand-in for the game's com.fs.starfarer.api.combat.ShipSystemSpecAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

public interface ShipSystemSpecAPI {

    String getName();

    boolean isToggle();

    float getFluxPerUse();

    float getFluxPerUseBaseRate();

    float getFluxPerUseBaseCap();

    float getFluxPerSecond();

    float getFluxPerSecondBaseRate();

    float getFluxPerSecondBaseCap();

    float getCooldown(MutableShipStatsAPI stats);

    float getIn();

    float getActive();

    float getOut();

    boolean usesAmmo();

    int getMaxUses(MutableShipStatsAPI stats);

    float getRegen(MutableShipStatsAPI stats);
}
