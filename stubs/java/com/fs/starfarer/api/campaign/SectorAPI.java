/*
 * Stand-in for the game's com.fs.starfarer.api.campaign.SectorAPI (the game cannot be had here): the
 * running campaign (Global.getSector(), null outside a game): its UI, pause state, transient
 * scripts, listeners, persistent data, player fleet, economy and entities.
 */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.econ.EconomyAPI;
import com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI;
import java.util.Map;

public interface SectorAPI {
    CampaignUIAPI getCampaignUI();

    boolean isPaused();

    /** A script run every frame that is not saved with the game. */
    void addTransientScript(EveryFrameScript script);

    ListenerManagerAPI getListenerManager();

    /** Data saved with the game, by key. */
    Map<String, Object> getPersistentData();

    CampaignFleetAPI getPlayerFleet();

    EconomyAPI getEconomy();

    /** The entity with the given id, or null. */
    SectorEntityToken getEntityById(String id);
}
