/*
 * Stand-in for the game's com.fs.starfarer.api.campaign.econ.MarketAPI (the game cannot be had
 * here): a market and its submarkets.
 */
package com.fs.starfarer.api.campaign.econ;

import java.util.List;

public interface MarketAPI {
    /** The submarket with the given id (e.g. "storage"), or null. */
    SubmarketAPI getSubmarket(String id);

    List<SubmarketAPI> getSubmarketsCopy();
}
