/*
 * Stand-in for the game's com.fs.starfarer.api.campaign.CargoAPI (the game cannot be had here): a
 * cargo hold: its stacks, weapons and fighter wings by id, mothballed ships, and adding special
 * items.
 */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.fleet.FleetDataAPI;
import java.util.List;

public interface CargoAPI {
    List<CargoStackAPI> getStacksCopy();

    /** The weapons held, one entry per weapon id (item) with its count. */
    List<CargoItemQuantity<String>> getWeapons();

    /** The fighter wings held, one entry per wing id (item) with its count. */
    List<CargoItemQuantity<String>> getFighters();

    /** The mothballed ships held, or null. */
    FleetDataAPI getMothballedShips();

    void addSpecial(SpecialItemData data, float quantity);
}
