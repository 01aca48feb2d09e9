/*
 * Stand-in for the game's com.fs.starfarer.api.loading.FighterWingSpecAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import java.util.Set;

public interface FighterWingSpecAPI extends WithSourceMod {

    enum Formation {
        BOX,
        CLAW,
        DIAMOND,
        V
    }

    String getId();

    String getWingName();

    String getVariantId();

    ShipVariantAPI getVariant();

    WingRole getRole();

    Formation getFormation();

    int getNumFighters();

    int getTier();

    int getFighterPoints();

    float getBaseValue();

    Set<String> getTags();

    float getOpCost(MutableShipStatsAPI stats);

    float getRefitTime();

    float getRange();

    float getAttackRunRange();

    float getAttackPositionOffset();
}
