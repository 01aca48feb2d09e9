/*
 * Stand-in for the game's com.fs.starfarer.api.combat.FighterLaunchBayAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

public interface FighterLaunchBayAPI {

    void setFastReplacements(int fastReplacements);

    void setExtraDeployments(int extraDeployments);

    void setCurrRate(float rate);
}
