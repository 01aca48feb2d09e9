/*
 * Stand-in for the game's com.fs.starfarer.api.campaign.econ.EconomyAPI (the game cannot be had
 * here): the sector's economy, here only its markets.
 */
package com.fs.starfarer.api.campaign.econ;

import java.util.List;

public interface EconomyAPI {
    List<MarketAPI> getMarketsCopy();
}
