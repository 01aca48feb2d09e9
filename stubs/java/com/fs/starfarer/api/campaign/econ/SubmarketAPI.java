/*
 * Stand-in for the game's com.fs.starfarer.api.campaign.econ.SubmarketAPI (the game cannot be had
 * here): one submarket of a market: its cargo, its plugin, and whether a stack may not be moved
 * in the given way there.
 */
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.SubmarketPlugin;

public interface SubmarketAPI {
    CargoAPI getCargo();

    SubmarketPlugin getPlugin();

    boolean isIllegalOnSubmarket(CargoStackAPI stack, SubmarketPlugin.TransferAction action);
}
