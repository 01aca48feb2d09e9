/*
 * Stand-in for the game's com.fs.starfarer.api.campaign.SectorEntityToken (the game cannot be had
 * here): an entity of the sector (a station, a planet, the target of an interaction dialog).
 */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.campaign.econ.MarketAPI;

public interface SectorEntityToken {
    /** The entity's market, or null. */
    MarketAPI getMarket();
}
