/*
 * Stand-in for the game's com.fs.starfarer.api.campaign.listeners.CampaignInputListener (the game
 * cannot be had here): a sector listener that gets the campaign's input events each frame (used by
 * the example mod under examples/ for its key).
 */
package com.fs.starfarer.api.campaign.listeners;

import com.fs.starfarer.api.input.InputEventAPI;

import java.util.List;

public interface CampaignInputListener {
    int getListenerInputPriority();

    void processCampaignInputPreCore(List<InputEventAPI> events);

    void processCampaignInputPreFleetControl(List<InputEventAPI> events);

    void processCampaignInputPostCore(List<InputEventAPI> events);
}
