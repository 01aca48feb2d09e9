/*
 * Stand-in for the game's com.fs.starfarer.api.campaign.CampaignUIAPI (the game cannot be had here):
 * the campaign screen: the open core tab, the open interaction dialog, and messages.
 */
package com.fs.starfarer.api.campaign;

public interface CampaignUIAPI {
    /** The open core tab (refit, cargo ...), or null. */
    CoreUITabId getCurrentCoreTab();

    /** The open interaction dialog, or null. */
    InteractionDialogAPI getCurrentInteractionDialog();

    void addMessage(String text);
}
