/*
 * Stand-in for the game's com.fs.starfarer.api.campaign.CampaignFleetAPI (the game cannot be had
 * here): a fleet in the campaign (the mod reads the player's: its members and its cargo).
 */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.fleet.FleetDataAPI;

public interface CampaignFleetAPI {
    FleetDataAPI getFleetData();

    CargoAPI getCargo();
}
