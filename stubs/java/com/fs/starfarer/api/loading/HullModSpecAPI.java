/*
 * Stand-in for the game's com.fs.starfarer.api.loading.HullModSpecAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.HullModEffect;
import java.util.Set;

public interface HullModSpecAPI extends WithSourceMod {

    String getId();

    String getDisplayName();

    String getManufacturer();

    String getSpriteName();

    Set<String> getTags();

    Set<String> getUiTags();

    int getFrigateCost();

    int getDestroyerCost();

    int getCruiserCost();

    int getCapitalCost();

    boolean isHidden();

    boolean isHiddenEverywhere();

    HullModEffect getEffect();
}
