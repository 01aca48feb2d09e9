/*
 * Stand-in for the game's com.fs.starfarer.api.combat.CombatUIAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

public interface CombatUIAPI {

    void addMessage(int importance, Object... args);

    void setDisablePlayerShipControlOneFrame(boolean disable);

    boolean isShowingCommandUI();

    boolean isShowingDeploymentDialog();
}
