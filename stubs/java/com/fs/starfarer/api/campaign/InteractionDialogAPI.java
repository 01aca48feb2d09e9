/*
 * Stand-in for the game's com.fs.starfarer.api.campaign.InteractionDialogAPI (the game cannot be had
 * here): the campaign interaction dialog (with a market, a station, ...). Declares the members the
 * mod calls.
 */
package com.fs.starfarer.api.campaign;

public interface InteractionDialogAPI {
    SectorEntityToken getInteractionTarget();

    OptionPanelAPI getOptionPanel();
}
