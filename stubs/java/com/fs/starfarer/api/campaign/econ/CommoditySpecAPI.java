/*
 * Stand-in for the game's com.fs.starfarer.api.campaign.econ.CommoditySpecAPI (the game cannot be
 * had here): the spec of a commodity, here only its base price.
 */
package com.fs.starfarer.api.campaign.econ;

public interface CommoditySpecAPI {
    float getBasePrice();
}
